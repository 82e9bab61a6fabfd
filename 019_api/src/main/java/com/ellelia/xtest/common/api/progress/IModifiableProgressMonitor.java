package com.ellelia.xtest.common.api.progress;

/**
 * Progress monitor whose remaining work may be changed while the task runs.
 */
public interface IModifiableProgressMonitor extends IProgressMonitor
{
  /** Sets the number of ticks still to be done. */
  void setRemainingTicks( long lRemainingTicks );

  /** @return number of ticks still to be done */
  long getRemainingTicks();

  /** @return number of ticks done */
  long getGatheredTicks();
}
