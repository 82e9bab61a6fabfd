package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.api.progress.IProgressStats;
import com.ellelia.xtest.common.math.NumberUtil;

/**
 * Abstract implementation of the {@link IProgressStats} that relies on the
 * {@link #getTotalTime()} method of concrete subclasses and a few additional configuration fields.
 */
public abstract class AbstractProgressStats implements IProgressStats {

  // task's label
  private final String _sLabel;

  // threshold for number of items until which the ETA calculation is not shown
  // it will result in '-1' value returned
  private long _lItemsToEstimate = -1;
  // ETA label
  private String _sETALabel = null;

  ////////////////////////////////////////////////////////////////////////////
  // constructors

  protected AbstractProgressStats() {
    this(null);
  }

  protected AbstractProgressStats(String sLabel) {
    _sLabel = sLabel;
  }

  ////////////////////////////////////////////////////////////////////////////
  // public API

  public void setTicksBeforeEstimate(long itemsToEstimate) {
    // Below this many gathered ticks, getTimeLeftEstimate returns -1; the default of -1 means the
    // threshold is never applied.
    _lItemsToEstimate = itemsToEstimate;
  }

  public void setTimeLeftLabel(String sLabel) {
    _sETALabel = sLabel;
  }

  ////////////////////////////////////////////////////////////////////////////
  // IProgressStats interface implementation

  public String getLabel() {
    return _sLabel;
  }

  public String getTimeLeftLabel() {
    return _sETALabel;
  }

  private double getAverageTime(long lGatheredTicks) {
    // Zero or negative ticks give an average of 0, which avoids division by zero and makes the
    // estimate 0.
    if (lGatheredTicks <= 0) {
      return 0;
    }

    return (double) getTotalTime()/lGatheredTicks;
  }

  public long getTimeLeftEstimate(long lGatheredTicks, long lRemainingTicks) {
    // A negative remaining count means the total is unknown, so no estimate is given.
    if ( ( lGatheredTicks < _lItemsToEstimate ) || ( lRemainingTicks < 0 ) ) {
      return -1;
    }

    // Average milliseconds per tick times remaining ticks, rounded up; for example, 1000 ms over 4
    // ticks with 3 left gives 750.
    double ceil = Math.ceil(getAverageTime(lGatheredTicks)*lRemainingTicks);
    return NumberUtil.truncToLong(ceil);
  }
}
