package com.ellelia.xtest.cpp.util;

import com.ellelia.xtest.common.api.profiler.IProfiler;
import com.ellelia.xtest.common.profiler.Profiler;

/**
 * Access to the named profilers.
 */
public final class ProfilerUtil {

  private ProfilerUtil() {
    // do nothing
  }

  /**
   * Returns the profiler of the given id (created on the first call).
   * @param sId profiler id
   * @return the profiler
   */
  public static IProfiler getProfiler( String sId ) {
    // Only delegates; any reuse per id is done by Profiler.
    return Profiler.getProfiler( sId );
  }
}
