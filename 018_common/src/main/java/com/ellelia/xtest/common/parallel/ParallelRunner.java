package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.api.parallel.IParallelWorker;
import com.ellelia.xtest.common.parallel.java.JavaParallelWorkplace;
import com.ellelia.xtest.common.parallel.serial.SerialWorkplace;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class ParallelRunner extends AbstractParallelRunner {

  public ParallelRunner(final IParasoftServiceContext context) {
    super(context);
  }

  /**
   * Starts parallel jobs using the IParallelWorkPlace instance and returns associated
   * worker that gives control over jobs's execution. This method will not return until
   * all the jobs are finished executing or worker's waitToFinish() method is not called.
   *
   * @param aJobs Jobs that should be executed in parallel.
   * @return Worker that gives control over jobs's execution.
   */
  @Override
  public IParallelWorker startParallelJobs(final Runnable[] aJobs, final int parallelJobsLimit, final int freeMemoryLimit) {
    final int parallelismLimit = getParallelJobsLimit(parallelJobsLimit, false);
    // Only exactly 1 goes to the serial workplace; a limit of 0 or less goes to the parallel path.
    if (parallelismLimit == 1) {
      Logger.getLogger().info("Running job in single threaded mode.");
      return SerialWorkplace.getInstance().start(aJobs);
    }
    else {
      final JavaParallelWorkplace parallelWorkplace = getParallelWorkplace(parallelismLimit, freeMemoryLimit);
      return parallelWorkplace.start(aJobs);
    }
  }
  
  protected JavaParallelWorkplace getParallelWorkplace(final int parallelJobsLimit, final int iFreeMemoryLimit) {
    final JavaParallelWorkplace parallelWorkplace = JavaParallelWorkplace.getInstance();
    // maximal threads count, not limited by license
    parallelWorkplace.setMaxThreads(getParallelJobsLimit(0, true));
    parallelWorkplace.setParallelizationLimit(parallelJobsLimit);
    final JavaParallelWorkplace.IMemoryInfoProvider provider = getCustomMemoryInfoProvider();
    if (provider != null) {
      // Without a custom provider, the workplace keeps its current provider.
      parallelWorkplace.setMemoryInfoProvider(provider);
    }
    // A negative argument means "use preferences"; a preference result is always 0 or more, so it
    // is always applied.
    final int freeMemoryLimit = iFreeMemoryLimit >= 0 ? iFreeMemoryLimit : getFreeMemoryLimit();
    if (freeMemoryLimit >= 0) {
      parallelWorkplace.setFreeMemoryLimit(freeMemoryLimit);
    }
    return parallelWorkplace;
  }
}
