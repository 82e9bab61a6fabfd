package com.ellelia.xtest.common.progress;

/**
 * Total time is measured relative to the given start time, or to the
 * instantiation time of this instance when only a label is given.
 */
public class DefaultProgressStats extends AbstractProgressStats {
  
  /**
   * Elapsed time is measured from the given time, which should be in System.currentTimeMillis()
   * units.
   */
  public DefaultProgressStats( long lStartTime ) {
    _lStartTime = lStartTime;
  }

  public DefaultProgressStats( String sLabel ) {
    super( sLabel );
    _lStartTime = System.currentTimeMillis();
  }

  /** 
   * Time elapsed since the start time.
   * @see com.ellelia.xtest.common.progress.AbstractProgressStats#getTotalTime()
   */
  public long getTotalTime() {
    // This is wall-clock time, so it includes any idle periods since the start.
    return System.currentTimeMillis() - _lStartTime;
  }
  private long _lStartTime = 0;
}
