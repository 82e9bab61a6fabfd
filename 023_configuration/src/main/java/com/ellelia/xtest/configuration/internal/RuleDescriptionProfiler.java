package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

/**
 * Profiler for rule description operations.
 */
public final class RuleDescriptionProfiler {
   /**
    * Gets a performance meter associated with the global rule description profiler.
    * 
    * @param theClass
    *           A class (or interface) whose fully qualified name can be used as a portion of the meter.
    * @param sMeterId
    *           The core portion of the meter name.
    * @return The meter.
    * @see Profiler#getProfiler(String)
    * @see com.ellelia.xtest.common.profiler.Profiler
    */
   public static PerformanceMeter getMeter(final Class<?> theClass, final String sMeterId) {
      // Every call looks the profiler up by the same fixed id, so meters from all callers share
      // one profiler; the class and id together name the meter, and only the id is required to
      // differ between meters.
      return Profiler.getProfiler(RULE_DESCRIPTION_PROFILER_ID).getMeter(theClass, sMeterId);
   }

   /** Id of the common rule description profiler. */
   private static String RULE_DESCRIPTION_PROFILER_ID = "Rule Description Profiler";

   /**
    * Private constructor with no instances; the class only serves the static getMeter entry point.
    */
   private RuleDescriptionProfiler()
   {
      // this ctor intentionally blank
   }

}
