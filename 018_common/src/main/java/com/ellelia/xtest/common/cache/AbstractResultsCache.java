package com.ellelia.xtest.common.cache;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.collections.MaxSizeMap;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Results cache system that makes computation and caching transparent.  All the methods are thread-safe.<br>
 * Computing new results for duplicate arguments will block until the from the first computation returns,
 * but other computations will not be blocked while waiting.  Keys can be either the argument array itself
 * or a custom key that can be defined by overriding the <code>getKey(Object[])</code> method.<br>
 * Subclasses define a method that actually computes a new result.<br>
 * Caching is turned off if the PARASOFT_CACHE property is set to "OFF". <br>
 * There is a central <code>clearAllInstances()</code> method that will reset all instances.
 */
public abstract class AbstractResultsCache {

  private static final String CACHE_OFF_PROPERTY = "PARASOFT_CACHE";
  /**
   * Multiplying milliseconds by this gives seconds, for example 61000 ms becomes 61.0 s.
   */
  private static final float SECONDS_IN_MILLISECOND_FLOAT = .001f;
  public static final int NO_TIMEOUT = -1;
  public static final int FIVE_MINUTES_TIMEOUT = 5 * 60;
  public static final int ONE_MINUTE_TIMEOUT = 60;

  /**
   * NOT_COMPUTED marks that upToDateCriteria has not been evaluated yet in this call. Both markers
   * are compared by identity.
   */
  private static final Object NOT_COMPUTED = new Object();
  /**
   * A subclass may return this from either criteria method to force a recompute.
   */
  protected static final Object OUT_OF_DATE = new Object();
  private final int _timeout;
  private final Map<Object, Object> _results;

  /**
   * Creates a cache with size maxSize:.<br>
   * If the PARASOFT_CACHE property is set to "OFF", then caching will be turned off.
   */
  protected AbstractResultsCache( int maxSize, int timeoutInSeconds ) {
    _timeout = timeoutInSeconds;
    // Only the exact string "OFF" disables caching. Then _results is null, every call computes
    // directly, and the instance is still registered.
    if( !"OFF".equals( USystem.getPropOrEnv( CACHE_OFF_PROPERTY ) ) ) {
      _results = new MaxSizeMap<Object, Object>( maxSize );
      Logger.getLogger().debug( "Result cache - initialized with size: " + maxSize );
    }
    else {
      _results = null;
      Logger.getLogger().debug( "Result cache - off" );
    }
    synchronized( INSTANCES ) {
      INSTANCES.add( this );
    }
  }

  /**
   * Compute a new result for the given args.
   */
  protected abstract Object computeResult( Object[] args ) throws Exception;

  /**
   * This must return a value that can be tested with .equals() and stored in the cache along with the
   * corresponding computed result.  Every time the cache asks for a non-null result we will get this value again
   * and compare it with the one previously computed, and if there's a mismatch, it will recompute the result.
   */
  protected abstract Object upToDateCriteria( Object[] args ) throws Exception;

  /**
   * Similar to <code>upToDateCriteria(Object[])</code>, but applied to the result itself.  When this returns
   * non-null for a given result, it will be stored with the result, and future calls to <code>getResult(Object[])</code>
   * will return the result only if the supplied value is equal (e.g, through <code>Object.equals()</code>)
   * to the stored value.  This is like <code>upToDateCriteria(Object[])</code> except for the result rather than the
   * arguments.
   */
  protected abstract Object upToDateCriteriaForResult( Object result ) throws Exception;

  /**
   * Gets a cached result for the given args.  If there was no previous result, or upToDateCriteria
   * is not equal to the previous result, or upToDateCriteriaForResult says that the result
   * is not up-to-date, then a new one will be computed and stored.
   */
  public final Object getResult( Object[] args ) throws Exception {
    // Without a cache, results are computed directly, without locking.
    if( _results == null || !on() ) {
      return computeResult( args );
    }

    // Get the cache key.  If null then no reason to continue as caching is disabled at
    // this point.
    ///////////////////////////////////////////////////////////////////////////////////////
    Object key = getKey( args );
    // A null key bypasses the cache for this call.
    if( key == null ) {
      return computeResult( args );
    }

    String recomputeReason = null;
    ResultInfo info;
    Object upToDateCriteria = NOT_COMPUTED;
    synchronized( _results ) {
      // check if another thread is currently computing
      ////////////////////////////////////////////////////////////////////////////////
      Object currentResult = _results.get( key );
      // A Thread stored under a key marks a computation in progress. Finding the current thread
      // means computeResult re-entered for the same key, which would otherwise wait on itself
      // forever.
      if( currentResult == Thread.currentThread() ) {
        throw new IllegalStateException( "Recursive call to compute cache result for key: " + key );
      }

      // block until computation is done
      ///////////////////////////////////////////////////////////////////////////////////
      while( currentResult instanceof Thread ) {
        // wait releases the lock, so other keys proceed meanwhile. The value is re-read because
        // notifyAll wakes every waiter, whatever key it wants.
        _results.wait();
        currentResult = _results.get( key );
      }

      info = (ResultInfo)currentResult; // type cast best done here
      if( info == null ) {
        info = new ResultInfo();
        recomputeReason = "not cached";
      }
      else {
        // check if upToDateCriteria changed
        //////////////////////////////////////////////////////////////////////////////////
        upToDateCriteria = OUT_OF_DATE;
        try {
          upToDateCriteria = upToDateCriteria( args );
        }
        catch( Exception exc ) {
          Logger.getLogger().error( exc );
        }

        if( upToDateCriteria == OUT_OF_DATE || upToDateCriteria != null && !upToDateCriteria.equals( info._upToDateCriteria ) ) {
          recomputeReason = "out of date";
        }
      }

      if( recomputeReason == null && _timeout != NO_TIMEOUT ) {
        // check for an expired result
        //////////////////////////////////////////////////////////////////////////////////
        long now = System.currentTimeMillis();
        // The timeout is in seconds. For example, an entry 61000 ms old with ONE_MINUTE_TIMEOUT
        // gives 61 > 60, so it has expired.
        float elapsed = (now - info._time) * SECONDS_IN_MILLISECOND_FLOAT;
        if( elapsed > _timeout ) {
          recomputeReason = "expired";
        }
      }

      if( recomputeReason == null ) {
        // check if result changed
        ////////////////////////////////////////////////////////////////////////////////////
        Object upToDateCriteriaForResult = OUT_OF_DATE;
        try {
          upToDateCriteriaForResult = upToDateCriteriaForResult( info._result );
        }
        catch( Exception exc ) {
          Logger.getLogger().error( exc );
        }

        if( upToDateCriteriaForResult == OUT_OF_DATE
              || upToDateCriteriaForResult != null && !upToDateCriteriaForResult.equals( info._upToDateCriteriaForResult ) ) {
          recomputeReason = "result is out of date";
        }
      }

      if( recomputeReason == null ) {
        return info._result;
      }

      // mark the key as being computed by this thread
      ////////////////////////////////////////////////////////////////////////////////////////
      _results.put( key, Thread.currentThread() );
    }

    try {
      // Criteria are evaluated here only for new entries; otherwise the value obtained under the
      // lock is reused.
      if( upToDateCriteria == NOT_COMPUTED ) {
        try {
          upToDateCriteria = upToDateCriteria( args );
        }
        catch( Exception exc ) {
          Logger.getLogger().error( exc );
        }
      }
      // Runs outside the lock, so computations for other keys are not blocked.
      info._result = computeResult( args );
      info._upToDateCriteria = upToDateCriteria;
      info._time = System.currentTimeMillis();
      try {
        info._upToDateCriteriaForResult = upToDateCriteriaForResult( info._result );
      }
      catch( Exception exc ) {
        Logger.getLogger().error( exc );
      }
    }
    finally {
      // Runs even when computeResult throws, so the placeholder is always replaced or removed and
      // waiters are woken; the exception still reaches this caller.
      synchronized( _results ) {
        if( info._time == 0 ) {
          _results.remove( key );
        }
        else {
          _results.put( key, info );
        }
        _results.notifyAll();
      }
    }

    return info._result;
  }

  /**
   * Convenience method to call <code>getResult(Object[])</code> while avoiding the exceptions, which
   * are wrapped in a <code>RuntimeException</code>.  It's presumed that the callers know, or would like
   * to stop processing as soon a non-runtime exception is caught.
   */
  public final Object getResultNoExceptions( Object[] args ) {
    try {
      return getResult( args );
    }
    catch( RuntimeException rte ) {
      // Runtime exceptions pass through unchanged; only checked ones are wrapped.
      throw rte;
    }
    catch( Exception exc ) {
      throw new RuntimeException( exc );
    }
  }

  /**
   * Convenience method to add a result without having to get it from computeResult().
   */
  public final void addResult( Object[] args, Object result ) throws Exception {
    if( _results == null || !on() ) {
      return;
    }

    Object key = getKey( args );
    synchronized( _results ) {
      Object currentResult = _results.get( key );
      // An in-progress computation is left alone, and the supplied result is dropped.
      if( currentResult instanceof Thread ) {
        return;
      }

      ResultInfo info = new ResultInfo();
      info._result = result;
      info._time = System.currentTimeMillis();
      // Unlike getResult, exceptions from the criteria propagate to the caller here.
      info._upToDateCriteria = upToDateCriteria( args );
      info._upToDateCriteriaForResult = upToDateCriteriaForResult( result );

      _results.put( key, info );
    }
  }

  public final void clear() {
    if( _results != null ) {
      synchronized( _results ) {
        _results.clear();
      }
    }
  }

  public int getSize() {
    if( _results == null ) {
      return 0;
    }
    return _results.size();
  }

  protected boolean on() {
    return true;
  }

  /**
   * Gets the current result if any for the args.  This could actually be a pending computation started by
   * another thread.  This is available for optimization, but the caller must be careful about
   * whether the pending result will actually be valid, and whether the result is correct according to all
   * the up-to-date criteria.
   */
  protected final Object getCurrentResult( Object[] args ) {
    if( _results == null || !on() ) {
      return null;
    }

    Object key = getKey( args );
    if( key == null ) {
      return null;
    }

    synchronized( _results ) {
      return _results.get( key );
    }
  }

  protected Object getKey( Object[] args ) {
    // A single argument is its own key; several are wrapped so arrays compare by content. The
    // wrapper keeps the caller's array, so it must not be changed afterwards.
    return args.length == 1 ? args[0] : new ArgsWrapper( args );
  }

  protected void remove( Object key ) {
    if( _results != null ) {
      synchronized( _results ) {
        _results.remove( key );
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////

  private static final class ResultInfo {
    private Object _result = null;
    private Object _upToDateCriteria = null;
    private Object _upToDateCriteriaForResult = null;
    private long _time = 0;
  }
  /////////////////////////////////////////////////////////////////////////////////////////////

  private static final class ArgsWrapper {
    private final Object[] _args;

    private ArgsWrapper( Object[] args ) {
      _args = args;
    }

    @Override
    public boolean equals( Object o ) {
      if( !(o instanceof ArgsWrapper) ) {
        return false;
      }
      // Element-wise equality; hashCode must stay consistent with it.
      return Arrays.equals( _args, ((ArgsWrapper)o)._args );
    }

    @Override
    public int hashCode() {
      return UArrays.hashCode( _args );
    }
  }

  /**
   * Static collection of all instances
   */
  private static final Set<AbstractResultsCache> INSTANCES = new WeakHashSet<>();

  /**
   * Clears the results on all instances that could later be garbage collected
   */
  public static void clearAllInstances() {
    synchronized( INSTANCES ) {
      Iterator<AbstractResultsCache> instances = INSTANCES.iterator();
      int num_cleared = 0;
      while( instances.hasNext() ) {
        AbstractResultsCache cache = instances.next();
        // Null entries are skipped and not counted.
        if( cache == null ) {
          continue;
        }
        cache.clear();
        num_cleared++;
      }
      Logger.getLogger().debug( "clearAllInstances: num_cleared = " + num_cleared );
    }
  }

}
