/*
 * Gives scope filter code performance meters, all taken from the profiler named "Scope Filters
 * Profiler" and keyed by class and meter id.
 */
package com.ellelia.xtest.scope.internal;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

/**
 * Perfomance meter provider for <code>Scope</code> package.
 *
 */
public final class ScopeProfiler
{
  private ScopeProfiler() { /* no instances */ }
  
  public static PerformanceMeter getMeter( final Class<?> theClass, final String sMeterId ) 
  {
    return Profiler.getProfiler( "Scope Filters Profiler" ).getMeter( theClass, sMeterId );
  }

}
