/*
 * Adds up elapsed time over start/stop pairs using System.nanoTime and reports the total in
 * milliseconds.
 */
package com.ellelia.xtest.common.telemetry;

public class TelemetryMeter {

  public TelemetryMeter() {
    _startNanoTime = 0;
    _totalNanoTime = 0;
  }

  public void start() {
    _startNanoTime = System.nanoTime();
  }

  public void stop() {
    long stopNanoTime = System.nanoTime();
    _totalNanoTime += stopNanoTime - _startNanoTime;
    _startNanoTime = 0;
  }

  /**
   * Integer division truncates, so 1,999,999 ns gives 1 ms.
   */
  public long getTotalTime() {
    // Milliseconds
    return _totalNanoTime / _NANOSECONDS_IN_MILLISECOND;
  }

//
// PRIVATE
//

  private long _startNanoTime;
  private long _totalNanoTime;

  private static final long _NANOSECONDS_IN_MILLISECOND = 1000000;

}
