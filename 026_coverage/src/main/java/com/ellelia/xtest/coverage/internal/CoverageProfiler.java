package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.diagnostic.ICounter;
import com.ellelia.xtest.common.diagnostic.MinMaxAvgCounter;
import com.ellelia.xtest.common.profiler.DefaultProfileTableFormatter;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used for holding data used for profiling the coverage plug-in.
 */
public final class CoverageProfiler {

   private CoverageProfiler() {
      // prevent creation of instances
   }

   /**
    * @param theClass Class from which the profiler is used
    * @param sMeterId Unique identifier of the meter in class
    * @return The performance meter for a given class and meter ID.
    */
   public static PerformanceMeter getMeter( Class<?> theClass, String sMeterId ) {
      return Profiler.getProfiler( COVERAGE_PROFILER_ID ).getMeter( theClass, sMeterId );
   }

   /**
    * @param theClass Class from which the profiler is used
    * @param sCounterId Unique identifier of the counter in class
    * @return The counter for a given class and counter id
    */
   public static ICounter getCounter( Class<?> theClass, String sCounterId ) {
      // Counters are keyed by class name plus ID, so the same ID used in different classes gives
      // separate counters.
      final String sFullCounterId = theClass.getName() + "-" + sCounterId;
      ICounter counter = COUNTERS.get( sFullCounterId );
      // Check-then-put on a plain HashMap without a lock; concurrent first calls for the same key
      // may each create a counter, and only the last one is kept.
      if( counter == null ) {
         counter = new MinMaxAvgCounter( theClass.getName(), sCounterId );
         COUNTERS.put( sFullCounterId, counter );
      }
      return counter;
   }

   /**
    * Logs the coverage time statistic and resets the coverage profile data.
    */
   public static void logAndReset() {
      logAndReset( null, true );
   }

   /**
    * Logs the coverage time statistics and optionally resets the coverage profile data.
    * At the same time send the information to a given print stream.
    *
    * @param out Print stream to which the coverage profile data is to be send
    * @param bReset Whether the coverage profile data should be reset or not
    */
   public static void logAndReset( PrintStream out, boolean bReset ) {
      try {
         StringWriter writer = new StringWriter();
         // The table is also written to the debug log even when no stream is given.
         DefaultProfileTableFormatter.printStatistics( writer, Profiler.getProfiler( COVERAGE_PROFILER_ID ) );
         Logger.getLogger().debug( writer.toString() );
         if( out != null ){
            out.println( writer.toString() );
            // Counters go only to the given stream, never to the log.
            for( Iterator<ICounter> it = COUNTERS.values().iterator(); it.hasNext(); ) {
               out.println( it.next() );
            }
         }
      }
      catch( IOException ioe ) {
         Logger.getLogger().warn( ioe );
      }
      // Resetting replaces the counter map instead of clearing it, so counters handed out earlier
      // stay usable but are no longer reported.
      if( bReset ) {
         Profiler.getProfiler( COVERAGE_PROFILER_ID ).clear();
         COUNTERS = new HashMap<String, ICounter>();
      }
   }

   /**
    * Identifier of the coverage profiler
    */
   private final static String COVERAGE_PROFILER_ID = "Coverage Profiler";
   /**
    * Not final, because logAndReset swaps in a new map on reset.
    */
   private static Map<String, ICounter> COUNTERS = new HashMap<String, ICounter>();

}
