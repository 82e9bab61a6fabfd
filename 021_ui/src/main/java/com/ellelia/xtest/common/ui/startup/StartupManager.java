package com.ellelia.xtest.common.ui.startup;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

/**
 * Manager for running startup jobs. 
 *
 */
public final class StartupManager {

  /**
   * To skip startup jobs, set this property to 'true'.
   */
  public static final String SKIP_STARTUP_JOBS_PROPERTY = "com.ellelia.xtest.skip.early.startup";

  /**
   * Retrieves startup job display name.
   * @return localized display name
   */
  public static String getJobDisplayName() {
    return Messages.STARTUP_JOB_NAME;
  }

  // prevent instantiation
  private StartupManager() {}

  /**
   * Executes all registered startup jobs. {@code SubProgesses} from progress monitor will be used.
   * @param progressMonitor progress monitor associated with startup jobs
   */
  public static void runStartupJobs(IProgressMonitor progressMonitor) {
    runStartupJobs(progressMonitor, true);
  }

  /**
   * Executes all registered startup jobs.
   * @param progressMonitor progress monitor associated with startup jobs
   * @param bUseSubProgress {@code true} if progress monitor should build {@code SubProgresses}
   * associated with each started startup job. {@code false} if single progress should be displayed
   * for all startup jobs.
   */
  public static void runStartupJobs(IProgressMonitor progressMonitor, boolean bUseSubProgress) {
    // The system property is read as a boolean; anything other than "true" (ignoring case) runs
    // the jobs.
    if(Boolean.getBoolean(SKIP_STARTUP_JOBS_PROPERTY)) {
      return;
    }

    List<IStartupJob> startupJobs = ServiceUtil.getServices(IStartupJob.class);

    int numJobs = startupJobs.size();
    int workPerJob = 10;

    // Each job gets 10 units as a sub-task, so 3 jobs give a total of 30. In the single-progress
    // form, the total is jobs+1 and one tick is taken at once so the bar shows movement before the
    // first job runs.
    if(bUseSubProgress) {
      progressMonitor.startTask("", numJobs * workPerJob);
    }
    else {
      progressMonitor.startTask(getJobDisplayName(), numJobs + 1);
      progressMonitor.tick();
    }

    for(IStartupJob job : startupJobs) {
      // Cancellation is checked between jobs only, and endTask is not called on this early return.
      if(progressMonitor.isCanceled()) {
        return;
      }

      try {
        final IProgressMonitor subProgress;
        if(bUseSubProgress) {
          subProgress = progressMonitor.subTask(workPerJob);
        }
        else {
          subProgress = EmptyProgressMonitor.getInstance();
        }

        job.run(subProgress);
      }
      catch(Throwable thr) {
        Logger.getLogger().error("Startup job failed:  " + job.getClass().getName());
        Logger.getLogger().error(thr);
      }
      // The parent ticks after every job, even one that failed.
      progressMonitor.tick();
    }

    progressMonitor.endTask();
  }
}
