/*
 * Hands flow analysis code one named profiler and meters from it, each meter id built from this
 * class and the given name.
 */
package com.ellelia.xtest.language.api.models.util;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.PerformanceMeterId;
import com.ellelia.xtest.common.profiler.Profiler;

public final class UProfiler {

	private UProfiler() {
  }

  public static Profiler getProfiler() {
    return Profiler.getProfiler("Flow Analysis Profiler"); //$NON-NLS-1$
  }

  public static PerformanceMeter getMeter(String sName) {
    return getProfiler().getMeter(PerformanceMeterId.createId(UProfiler.class, sName));
  }
}
