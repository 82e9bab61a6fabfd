package com.ellelia.xtest.common.controller.progress;

import com.ellelia.xtest.common.progress.NumbersCountFormatter;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IViolation;

/**
 * Output the progress of the tick, based on the number of detected violations and results.
 */
public abstract class ResultsProgressCountFormatter extends NumbersCountFormatter
{
  /**
   * Running total of counted items, passed to getMessage on every format call.
   */
  private int _items = 0;

  public void addItem()
  {
    addItems(1);
  }

  /**
   * There is no range check: a negative count lowers the total.
   */
  public void addItems(int count)
  {
    _items += count;
  }

  /**
   * Formats message for formatter.
   * Extend getMessage instead of the format method.
   */
  @Override
  public final String format(long lGatheredTicks, long lTotalTicks)
  {
    // The gathered ticks go through getModifiedGatheredTicks before base formatting. That text and
    // the item count are then passed to getMessage.
    return getMessage(super.format(getModifiedGatheredTicks(lGatheredTicks), lTotalTicks), _items);
  }

  protected long getModifiedGatheredTicks(long lGatheredTicks)
  {
    return lGatheredTicks;
  }

  protected abstract String getMessage(String baseTickInfo, int items);

  /**
   * By default only violations are counted.
   */
  protected boolean accepts(IResult item)
  {
    return item instanceof IViolation;
  }
}
