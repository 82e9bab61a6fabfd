package com.ellelia.xtest.common.progress;

/**
 * Started and stopped explicitly to prevent time spent away from monitored processing from being
 * added.
 * 
 */
public class IncrementalProgressStats extends AbstractProgressStats {

  public IncrementalProgressStats() {
    // nop
  }

  public IncrementalProgressStats( String sLabel ) {
    super( sLabel );
  }

  /**
   * Start timing for time estimation.
   */
  public void start() {
    // A negative value means stopped. Any positive value means a start is pending, so a second
    // start throws.
    if( _lStartTime > 0 ) {
      throw new IllegalStateException( "Already started." ); //$NON-NLS-1$
    }
    _lStartTime = System.currentTimeMillis();
  }

  /**
   * Stop timing for time estimation. Total processing time will be increased by
   * the time since the last call to start().
   */
  public void stop() {
    // The stop time is added only when it follows a matching start. The timer is then reset to -1
    // so start can run again.
    if( _lStartTime < 0 ) {
      throw new IllegalStateException( "Not started." ); //$NON-NLS-1$
    }
    addTime( System.currentTimeMillis() - _lStartTime );
    _lStartTime = -1;
  }

  /**
   * Time can also be added directly, without start and stop. It is in milliseconds.
   */
  public void addTime( long lTime ) {
    _lTotalTime += lTime;
  }
  
  public long getTotalTime() {
    return _lTotalTime;
  }
  
  /** Time in milliseconds when process started. */
  private long _lStartTime = -1;
  /** Total time where processing was occuring. */
  private long _lTotalTime = 0;
}
