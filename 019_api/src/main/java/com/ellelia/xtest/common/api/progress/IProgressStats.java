package com.ellelia.xtest.common.api.progress;

/**
 * Time statistics of a task: total time and estimate of the time left.
 */
public interface IProgressStats
{
  /** @return total time of the task in milliseconds, or a negative value if not known */
  long getTotalTime();

  /**
   * @param lGatheredTicks ticks done
   * @param lRemainingTicks ticks still to be done
   * @return estimated time left in milliseconds, or a negative value if not known
   */
  long getTimeLeftEstimate( long lGatheredTicks, long lRemainingTicks );

  /** @return label shown with the time left estimate */
  String getTimeLeftLabel();
}
