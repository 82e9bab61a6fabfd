/*
 * Works out how many parallel jobs may run and reports diagnostics for the parallel runner
 * service. Preferences are looked up once from the service context in the constructor; when none
 * are found, the static defaults in ParallelPreferences stand in for both the thread count and the
 * free-memory limit. The job limit is the smallest of the preference value, an optional caller
 * limit and the license limit.
 */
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

/**
 * Facade class for parallel IParallelWorkplace.
 * 
 */

public abstract class AbstractParallelRunner implements IParallelRunner, IDiagnosableService
{
  private final IParasoftServiceContext _context;
  private final IParallelPreferences _preferences;

  protected AbstractParallelRunner( IParasoftServiceContext context ) {
    _context = context;
    _preferences = ParallelPreferences.get( context );
  }

  /**
   * @see com.ellelia.xtest.common.api.parallel.IParallelRunner#startParallelJobs(Runnable[])
   */
  @Override
  public IParallelWorker startParallelJobs(Runnable[] aJobs )
  {
    return startParallelJobs(aJobs, -1, -1);
  }
  
  @Override
  public int getMaxParallelJobs() {
    // Applies the license cap; -1 means no caller limit.
    return getParallelJobsLimit( -1, false );
  }
  
  @Override
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    return ParallelRunnerDiagnostics.getServiceSettings(context);
  }

  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ) {
    return ParallelRunnerDiagnostics.getDiagnosticInfo(this, context);
  }

  protected int getFreeMemoryLimit() {
    return _preferences == null? ParallelPreferences.getDefaultFreeMemoryPercentLimit(): _preferences.getFreeMemoryLimit();
  }
  
  protected JavaParallelWorkplace.IMemoryInfoProvider getCustomMemoryInfoProvider() {
    return null;
  }
  
  protected int getParallelJobsLimit(int customLimit, boolean bSkipLicense) {
    // Records the processor count in the "os.arch.cpus" system property the first time, only if it
    // is not already set.
    if( UString.isEmpty( System.getProperty( "os.arch.cpus" ) ) ) { //$NON-NLS-1$
      int cpus = Runtime.getRuntime().availableProcessors();
      System.setProperty( "os.arch.cpus", Integer.toString( cpus ) ); //$NON-NLS-1$
    }
    
    int limit = _preferences == null? ParallelPreferences.getDefaultMaxThreads(): _preferences.getMaxThreadsCount();
    // Caller and license limits below 1 are ignored and can only lower the value. Example:
    // preferences 8, customLimit 4, license 2 gives 2; with license 0 the result is 4.
    if (customLimit >= 1) {
      limit = Math.min(limit, customLimit);
    }
    
    if(!bSkipLicense) {
      int licenseLimit = getMaxParallelJobsFromLicense(_context);
      if (licenseLimit >= 1) {
        limit = Math.min(limit, licenseLimit);
      }
    }

    return limit;
  }
  
  protected int getMaxParallelJobsFromLicense(IParasoftServiceContext context) {
    return getMaxParallelJobsFromLicenseImpl(context);
  }
  
  public static int getMaxParallelJobsFromLicenseImpl(IParasoftServiceContext context) {
    // Stays 1 when there is no license service; the license value is returned unchanged.
    int maxParallelJobs = 1;

    ILicenseService licenseService = ServiceUtil.getLicenseService(context);
    if (licenseService != null) {
      maxParallelJobs = licenseService.getLimit("Max-Parallel-Jobs-Value");
    }

    return maxParallelJobs;
  }
}
