package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.net.URI;

/**
 * Manage meter for XRest APIs.
 */
final class XRestProfiler
{
   /**
    * Every XRest meter lives under this single profiler id.
    */
   private static final String PROFILER_ID = "XRest Profiler"; //$NON-NLS-1$

   /**
    * Hidden utility class constructor.
    */
   private XRestProfiler()
   {
      // utility class
   }

   /**
    * @param apiUri API URI.
    * @return Performance meter for specified API path.
    */
   public static PerformanceMeter getRequestMeter( URI apiUri )
   {
      // Meters are keyed by path only, so clients with the same path on different hosts share one
      // meter.
      return XRestProfiler.getMeter( XRestClient.class, apiUri.getPath() );
   }

   public static PerformanceMeter getMeter( Class<?> theClass, String sMeterId )
   {
      return Profiler.getProfiler( PROFILER_ID ).getMeter( theClass, sMeterId );
   }

}
