package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.USystem;

/**
 * Performance meter which may be started and stopped by several threads at the same time: each
 * thread keeps its own start time and call depth, and every finished activity is added to the
 * shared statistics.
 */
public class MultiThreadPerformanceMeter
  extends SingleThreadPerformanceMeter
{

  /**
   * Per-thread nesting depth and start time. Only the owning thread touches it, so it needs no
   * lock.
   */
  private static final class ThreadState {
    int _callDepth = 0;
    long _startTime = 0;
  }

  private final ThreadLocal<ThreadState> _threadState = ThreadLocal.withInitial( ThreadState::new );

  /** Number of threads in the middle of an activity. */
  private int _activeThreads = 0;

  private final boolean _bStoreMaxTimeObj;
  private Object _maxTimeObj = null;

  /**
   * @param bStoreMaxTimeObj whether the object of the longest activity is kept; <code>null</code>
   * for the default (the PROFILER_MAX_TIME_OBJ_ENABLED property or environment variable)
   */
  public MultiThreadPerformanceMeter( PerformanceMeterId id, Boolean bStoreMaxTimeObj )
  {
    this( id, (bStoreMaxTimeObj != null) ? bStoreMaxTimeObj.booleanValue()
      : USystem.isPropOrEnv( "PROFILER_MAX_TIME_OBJ_ENABLED" ) );
  }

  private MultiThreadPerformanceMeter( PerformanceMeterId id, boolean bStoreMaxTimeObj )
  {
    super( id, bStoreMaxTimeObj );
    _bStoreMaxTimeObj = bStoreMaxTimeObj;
  }

  @Override
  public void start()
  {
    ThreadState state = _threadState.get();
    // Only the outermost start of a thread records a time.
    if( state._callDepth++ == 0 ) {
      state._startTime = System.nanoTime();
      // The active-thread counter is shared by all threads, so it is changed under the meter's
      // lock.
      synchronized( this ) {
        _activeThreads++;
      }
      Profiler.notifyActivityStarted( this, state._startTime );
    }
  }

  @Override
  public void stop( Object characterizingObject )
  {
    ThreadState state = _threadState.get();
    // Nested stops only unwind the depth, and the outermost stop records the time. For example,
    // start, start, stop, stop counts one invocation.
    if( --state._callDepth > 0 ) {
      return;
    }
    // The depth is reset to 0 so that a later start of this thread begins a fresh activity.
    if( state._callDepth < 0 ) {
      // unmatched stop
      state._callDepth = 0;
      return;
    }
    long endTime = System.nanoTime();
    long time = endTime - state._startTime;
    state._startTime = 0;
    Profiler.notifyActivityEnded( this, endTime );

    synchronized( this ) {
      _activeThreads--;
      _invocationCount++;
      // A negative span is counted as an invocation but adds nothing to the times.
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
      // The first invocation always sets the minimum, whatever value it held before.
      if( _invocationCount == 1 || time < _minTime ) {
        _minTime = time;
      }
    }
  }

  /**
   * @return whether no thread is in the middle of an activity
   */
  @Override
  public synchronized boolean hasFinished()
  {
    return _activeThreads == 0;
  }

  @Override
  public synchronized Object getMaxTimeObject()
  {
    return _maxTimeObj;
  }

  @Override
  public synchronized int getInvocationCount()
  {
    return super.getInvocationCount();
  }

  @Override
  public synchronized long getTotalTime()
  {
    return super.getTotalTime();
  }

  @Override
  public synchronized void reset()
  {
    // Reset is skipped while any thread is mid-activity, so that thread's later stop does not land
    // in cleared statistics.
    if( !hasFinished() ) {
      return;
    }
    super.reset();
    _maxTimeObj = null;
  }

  @Override
  synchronized void merge( PerformanceMeter meter )
  {
    super.merge( meter );
  }
}
