package com.ellelia.xtest.common.api.progress;

/**
 * Formats the count of done work shown with the progress.
 */
public interface IProgressCountFormatter
{
  /**
   * @param lGatheredTicks ticks done
   * @param lTotalTicks all ticks of the task
   * @return text of the count
   */
  String format( long lGatheredTicks, long lTotalTicks );
}
