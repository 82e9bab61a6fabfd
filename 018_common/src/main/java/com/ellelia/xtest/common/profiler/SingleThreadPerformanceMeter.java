package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.USystem;

/**
 * <p>
 * Dedicated for one threaded journeys single performance meter.
 * </p>
 *
 * @see PerformanceMeter
 *
 */
public class SingleThreadPerformanceMeter
  extends PerformanceMeter
{

  // transient fields
  private int _callDepth = 0;

  /**
   * Nanosec value !
   */
  private long _startTime = 0;

  /**
   * Below fields persists between activities.
   */
  protected int _invocationCount = 0;
  protected long _totalTime = 0;
  protected long _minTime = 0;
  protected long _maxTime = 0;

  /**
   * Below fields are not available for remote usage!
   */
  private transient Object _maxTimeObj = null;

  private boolean _bStoreMaxTimeObj = false;

  private final static boolean _MAX_TIME_OBJ_ENABLED = USystem.isPropOrEnv( "PROFILER_MAX_TIME_OBJ_ENABLED" );

  /**
   * <p>
   * Just relay on {@link PerformanceMeterId} information.
   * </p>
   *
   *
   * @param id
   *          unique id
   */
  SingleThreadPerformanceMeter( PerformanceMeterId id )
  {
    this( id, _MAX_TIME_OBJ_ENABLED );
  }

  /**
   * <p>
   * Just relay on {@link PerformanceMeterId} information.
   * </p>
   *
   *
   * @param id
   *          unique id
   * @param bStoreMaxTimeObj
   *          if true then {@link PerformanceMeter#getMaxTimeObject()} provides
   *          ended activity related object
   */
  SingleThreadPerformanceMeter( PerformanceMeterId id, boolean bStoreMaxTimeObj )
  {
    super( id );
    _bStoreMaxTimeObj = bStoreMaxTimeObj;
  }

  /**
   * <p>
   * Starts registration of new journey. Effectively registers new activity
   * starting point.
   * </p>
   */
  @Override
  public void start()
  {
    // Only the outermost start records a time, so nested start/stop pairs on one thread count as
    // one activity.
    if( _callDepth++ == 0 ) {
      _startTime = System.nanoTime();
      Profiler.notifyActivityStarted( this, _startTime );
    }
  }

  /**
   * <p>
   * Ends registration of new journey. Effectively registers new activity ending
   * point. If sets provided <code>characterizingObject</code> as maximal time
   * taken by journey object if configuration requires that.
   * </p>
   *
   * @param characterizingObject
   *          describes current profiling activity. For specific performance
   *          meter could be set at this point. This is the way to store argument
   *          for invoked method
   */
  @Override
  public void stop( Object characterizingObject )
  {
    // Inner stops only lower the depth; an unmatched stop makes it negative and is reset to zero
    // below.
    if( --_callDepth > 0 ) {
      return;
    }
    _callDepth = 0;

    _invocationCount++;

    long endTime = System.nanoTime();
    long time = endTime - _startTime;

    Profiler.notifyActivityEnded( this, endTime );

    // A negative duration is dropped from the times, though the invocation was already counted.
    if( time < 0 ) {
      return;
    }

    _totalTime += time;

    if( time > _maxTime ) {
      _maxTime = time;
      if( _bStoreMaxTimeObj ) {
        _maxTimeObj = characterizingObject;
      }
    }

    // The first invocation always sets the minimum, since _minTime starts at 0.
    if( _invocationCount == 1 || time < _minTime ) {
      _minTime = time;

    }
    // A zero start time marks the meter as idle for hasFinished and reset.
    _startTime = 0;
  }

  public boolean hasFinished()
  {
    if( _startTime == 0 ) {
      return true;
    }

    return false;
  }

  @Override
  public int getInvocationCount()
  {
    return _invocationCount;
  }

  @Override
  public Object getMaxTimeObject()
  {
    return _maxTimeObj;
  }

  @Override
  public long getMaxTime()
  {
    // Stored in nanoseconds, returned in milliseconds truncated: 1,999,999 ns gives 1.
    return _maxTime / 1000000;
  }

  @Override
  public long getMinTime()
  {
    return _minTime / 1000000;
  }

  @Override
  public long getTotalTime()
  {
    return _totalTime / 1000000;
  }

  /**
   * <p>
   * Clears all statistical data gathered so far.
   * </p>
   *
   */
  @Override
  public void reset()
  {
    super.reset();

    // Statistics are kept while an activity is open so its later stop still has valid data.
    if( !hasFinished() ) {
      // do nothing!
      return;
    }

    _invocationCount = 0;
    _maxTimeObj = null;
    _maxTime = 0;
    _minTime = 0;
    _startTime = 0;
    _totalTime = 0;
  }

  @Override
  void merge( PerformanceMeter meter )
  {
    // skip on wrong type provided
    if( ! (meter instanceof SingleThreadPerformanceMeter) ) {
      return;
    }
    SingleThreadPerformanceMeter stMeter = (SingleThreadPerformanceMeter)meter;

    // An empty meter takes the other's minimum even if that one is empty too and holds 0.
    if( _invocationCount == 0 || _minTime > stMeter._minTime ) {
      _minTime = stMeter._minTime;
    }
    if( _maxTime < stMeter._maxTime ) {
      _maxTime = stMeter._maxTime;
    }
    // Counts and totals add; the max time object is not carried over.
    _invocationCount += stMeter._invocationCount;
    _totalTime += stMeter._totalTime;
  }
}
