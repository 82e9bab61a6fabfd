package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.api.parallel.IParallelRunner;
import com.ellelia.xtest.common.api.parallel.IParallelWorker;
import com.ellelia.xtest.common.parallel.java.JavaParallelWorkplace;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.Properties;

public abstract class AbstractParallelRunner implements IParallelRunner, IDiagnosableService {
  private final IParasoftServiceContext _context;
  private final IParallelPreferences _preferences;

  protected AbstractParallelRunner(IParasoftServiceContext context) {
    _context = context;
    _preferences = ParallelPreferences.get(context);
  }

  @Override
  public IParallelWorker startParallelJobs(Runnable[] aJobs) {
    // -1 means no per-call limit, so only preferences and the license bound the parallelism.
    return startParallelJobs(aJobs, -1, -1);
  }

  @Override
  public int getMaxParallelJobs() {
    // Uses no per-call limit and still applies the license, so the result is what
    // startParallelJobs would use.
    return getParallelJobsLimit(-1, false);
  }

  /**
   * @see com.ellelia.xtest.services.api.diagnostics.IDiagnosableService#getServiceSettings(com.ellelia.xtest.services.api.IParasoftServiceContext)
   */
  public Properties getServiceSettings(IParasoftServiceContext context) {
    return ParallelRunnerDiagnostics.getServiceSettings(context);
  }

  /**
   * @see com.ellelia.xtest.services.api.diagnostics.IDiagnosableService#getDiagnosticInfo(com.ellelia.xtest.services.api.IParasoftServiceContext, com.ellelia.xtest.services.api.diagnostics.IDiagnosableService.VerbosityLevel)
   */
  public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level) {
    return ParallelRunnerDiagnostics.getDiagnosticInfo(this, context);
  }

  /**
   * Returns the free memory limit as percent of maximum memory of JVM.
   */
  protected int getFreeMemoryLimit() {
    return _preferences == null ? ParallelPreferences.getDefaultFreeMemoryPercentLimit() : _preferences.getFreeMemoryLimit();
  }

  /**
   * Gets custom memory info provider implementation for {@link JavaParallelWorkplace#setMemoryInfoProvider(IMemoryInfoProvider)}.
   * By default returns null which means that memory info provider wont be changed in workplace.
   * 
   * @return IMemoryInfoProvider implementation
   */
  protected JavaParallelWorkplace.IMemoryInfoProvider getCustomMemoryInfoProvider() {
    return null;
  }

  /**
   * Gets the maximum number of parallel jobs that Parallel Runner Service can execute according to:
   * <ul>
   * <li>max threads count from preferences, or the default based on available processors
   * when there are no preferences
   * <li>the given custom limit, if it is at least 1
   * <li>Max-Parallel-Jobs-Value from license, unless the license is skipped
   * </ul>
   *
   * @return the maximum number of parallel jobs that Parallel Runner Service can execute.
   */
  protected int getParallelJobsLimit(int wishlist, boolean skipLicense) {
    //set os.arch.cpus system property
    if (UString.isEmpty(System.getProperty("os.arch.cpus"))) {
      // Published once as a system property for other readers; a value that is already set is
      // never overwritten.
      int cpus = Runtime.getRuntime().availableProcessors();
      System.setProperty("os.arch.cpus", Integer.toString(cpus));
    }

    //threads limit
    int limit = _preferences == null ? ParallelPreferences.getDefaultMaxThreads() : _preferences.getMaxThreadsCount();

    //limit for parallel jobs in single execution
    if (wishlist >= 1) {
      // A wishlist of 0 or less is ignored; it can only lower the limit, never raise it.
      limit = Math.min(limit, wishlist);
    }

    if (!skipLicense) {
      // A license value below 1 is treated as "no license limit" and leaves the limit unchanged.
      int licenseLimit = getMaxParallelJobsFromLicense(_context);
      if (licenseLimit >= 1) {
        limit = Math.min(limit, licenseLimit);
      }
    }
    // Example: 8 preference threads, wishlist 4 and license limit 2 give 2.
    return limit;
  }

  /**
   * Get max runner threads from the license.
   */
  protected int getMaxParallelJobsFromLicense(IParasoftServiceContext context) {
    return getMaxParallelJobsFromLicenseImpl(context);
  }

  /**
   * Utility method to get Max-Parallel-Jobs-Value from license
   */
  public static int getMaxParallelJobsFromLicenseImpl(IParasoftServiceContext context) {
    // With no license service this defaults to 1, which forces serial execution.
    int maxParallelJobs = 1;
    ILicenseService licenseService = ServiceUtil.getLicenseService(context);
    if (licenseService != null) {
      maxParallelJobs = licenseService.getLimit("Max-Parallel-Jobs-Value");
    }
    return maxParallelJobs;
  }
}
