package com.ellelia.xtest.common.ui.application;

/**
 * Runs {@link IJob}s with the progress reporting of the application.
 */
public interface IJobManager {

  /**
   * Runs the job; a background job is only scheduled.
   * @return status of the run (of the scheduling for a background job)
   */
  IStatus run( IJob job );

  /**
   * @return the running job of the group, <code>null</code> if none runs
   */
  IJob getActiveJob( String sGroupId );

  /**
   * Result of {@link IJobManager#run(IJob)}.
   */
  interface IStatus {

    /**
     * False when the run, or the scheduling of a background job, did not succeed.
     */
    boolean isOK();
  }
}
