package com.ellelia.jtest.standards.api.preferences;

import com.ellelia.xtest.common.parallel.AbstractParallelRunner;
import com.ellelia.xtest.common.parallel.IParallelPreferences;
import com.ellelia.xtest.common.parallel.ParallelPreferences;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

/**
 * Limit of the parallel jobs of the analyzers.
 */
public final class ParallelPrefsUtil {

  private ParallelPrefsUtil() {}

  /**
   * The limit is the number of threads of the parallel preferences (the number of processors when
   * there are no preferences), lowered to the wished number (if at least 1) and, unless the license
   * is skipped, to the Max-Parallel-Jobs-Value of the license.
   */
  public static int getParallelJobsLimit( ITestConfigurationServiceContext context, int wishlist, boolean skipLicense ) {
    IParallelPreferences preferences = ParallelPreferences.get( context );
    // Without preferences, the processor count is the starting limit.
    int limit = preferences != null ? preferences.getMaxThreadsCount() : Runtime.getRuntime().availableProcessors();
    // A wish of 0 or below means no wish and leaves the limit as is.
    if( wishlist >= 1 ) {
      limit = Math.min( limit, wishlist );
    }
    if( !skipLicense ) {
      int licenseLimit = AbstractParallelRunner.getMaxParallelJobsFromLicenseImpl( context );
      // A license limit below 1 is ignored. Example: 8 threads, wish 4 and license 2 give 2; the
      // limit is only ever lowered, never raised.
      if( licenseLimit >= 1 ) {
        limit = Math.min( limit, licenseLimit );
      }
    }
    return limit;
  }
}
