/*
 * Hands out profilers from the static Profiler registry by id, and on context disposal clears
 * every profiler's data.
 */
package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.api.profiler.IProfiler;
import com.ellelia.xtest.common.api.profiler.IProfilerService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class ProfilerService implements IProfilerService
{

  @Override
  public IProfiler getProfiler( String sId )
  {
    return Profiler.getProfiler( sId );
  }

  public static String DISABLE_PROFILER_RESET = "profiler.disable.reset";

  static void resetProfilers( IParasoftServiceContext context )
  {
    // Boolean.valueOf yields false for a missing value or anything but "true" (any case), so reset
    // runs by default.
    boolean isResetDisabled = Boolean.valueOf( context.getPreferences().getProperty( DISABLE_PROFILER_RESET ) );
    if( !isResetDisabled ) {
      Logger.getLogger().info( "Reseting profilers data by context: " + context );
      Profiler.resetAll();
    }
  }
}
