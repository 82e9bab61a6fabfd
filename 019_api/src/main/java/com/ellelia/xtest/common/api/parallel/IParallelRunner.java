package com.ellelia.xtest.common.api.parallel;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Runs jobs in parallel, within the limit of parallel jobs.
 */
public interface IParallelRunner extends IParasoftService
{
  /** @return maximal number of jobs run at the same time */
  int getMaxParallelJobs();

  /**
   * Starts the jobs within the default limits.
   * @return handle to wait for the jobs
   */
  IParallelWorker startParallelJobs( Runnable[] aJobs );

  /**
   * Starts the jobs.
   * @param aJobs the jobs
   * @param iParallelJobsLimit maximal number of jobs run at the same time, a negative value for the
   *          default one
   * @param iFreeMemoryLimit free memory needed to start a job, 0 for none
   * @return handle to wait for the jobs
   */
  IParallelWorker startParallelJobs( Runnable[] aJobs, int iParallelJobsLimit, int iFreeMemoryLimit );

  /**
   * Factory of the parallel runner.
   */
  interface Factory extends IParasoftServiceFactory<IParallelRunner, IParasoftServiceContext>
  {
  }
}
