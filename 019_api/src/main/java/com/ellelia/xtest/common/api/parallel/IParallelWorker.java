package com.ellelia.xtest.common.api.parallel;

/**
 * Handle of jobs started in parallel.
 */
public interface IParallelWorker
{
  /** Waits until all the jobs are finished. */
  void waitToFinish() throws InterruptedException;
}
