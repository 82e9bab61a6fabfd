package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.profiler.PerformanceMeter;

/**
 * Progress stats whose total time is taken from a performance meter.
 */
public class PerformanceMeterProgressStats extends AbstractProgressStats {

  /**
   * @param meter
   */
  public PerformanceMeterProgressStats(PerformanceMeter meter) {
    this(meter, null);
  }

  /**
   * @param meter
   * @param sLabel
   */
  public PerformanceMeterProgressStats(PerformanceMeter meter, String sLabel) {
    super(sLabel);
    _meter = meter;
  }

  public long getTotalTime() {
    // Total time is taken from the meter on each call.
    return _meter.getTotalTime();
  }

  private final PerformanceMeter _meter;

}
