package com.ellelia.xtest.common.progress;

/**
 * Has access to several threads.  Normalizes the time estimate by the number of available threads
 * and allows time estimation using parallel threads.  Does not work well for Nested parallel and
 * non-parallel times. 
 * 
 * @see IncrementalProgressStats for usage example
 */
public class ParallelIncrementalProgressStats extends IncrementalProgressStats {

  public ParallelIncrementalProgressStats( int nNumberOfThreads ) {
    this( null, nNumberOfThreads );
  }

  public ParallelIncrementalProgressStats( String sLabel, int nNumberOfThreads ) {
    super( sLabel );
    // Thread counts below 1 are raised to 1, so the divisions below never divide by zero.
    _numberOfThreads = Math.max( nNumberOfThreads, 1 );
  }

  /**
   * Each thread keeps its own start time, so different threads may time overlapping intervals. The
   * same thread may not start twice.
   */
  public synchronized void start() {
    Long startTime = _startTimes.get();
    if( startTime != null ) {
      throw new IllegalStateException( "Already started for thread " + Thread.currentThread() ); //$NON-NLS-1$
    }
    startTime = System.currentTimeMillis();
    _startTimes.set( startTime );
  }

  public synchronized void stop() {
    long lEndTime = System.currentTimeMillis();

    Long startTime = _startTimes.get();
    if( startTime == null ) {
      throw new IllegalStateException( "Not started for thread " + Thread.currentThread() ); //$NON-NLS-1$
    }

    // Each thread's elapsed time is added to a shared total under this object's lock.
    addTime( lEndTime - startTime );
    _startTimes.remove();
  }

  public long getTotalTime() {
    // Summed thread time is divided by the thread count. For example, 4 threads each busy for 1000
    // ms report 1000 ms.
    return super.getTotalTime() / _numberOfThreads;
  }
  
  public long getTimeLeftEstimate( long lGatheredTicks, long lRemainingTicks ) {
    long lEstimate = super.getTimeLeftEstimate( lGatheredTicks, lRemainingTicks );
    // A negative estimate from the superclass is passed on as -1 rather than divided.
    if( lEstimate < 0 ) {
      return -1;
    } else {
      return lEstimate / _numberOfThreads;
    }
  }
  
  /** Total parallel threads.  Minimum is 1. */
  private final int _numberOfThreads;
  /** Time in milliseconds when process started. Unique for each thread. */
  private final ThreadLocal<Long> _startTimes = new ThreadLocal<Long>();
  
}
