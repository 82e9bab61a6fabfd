package com.ellelia.xtest.flowanalysis.dev;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.PerformanceMeterId;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.profiler.StoreProfiler;

/**
 * Static helpers to obtain flow analysis profilers and performance meters.
 */
public final class UProfiler {

   /** Enum of all known profilers. */
   public static enum FlowAnalysisProfilers {
      /**
       * Profiler for units. 
       */
      UnitsProfiler( "flowanalysis.units.store.profiler.id" ), //NON-NLS-1
      /**
       * Profiler for rules. 
       */
      RulesProfiler( "flowanalysis.rules.profiler.id" ), //NON-NLS-1
      /**
       * Default profiler. 
       */
      DefaultProfiler( "flowanalysis.profiler.id" ); //NON-NLS-1

      private FlowAnalysisProfilers( String name ) {
         _name = name;
      }

      /**
       * @param otherProfiler other profiler name
       * @return true if name of this profiler is same as name of given profiler.
       */
      public boolean equalsName( String otherProfiler ) {
         // A null name never matches.
         return otherProfiler == null ? false : _name.equals( otherProfiler );
      }

      @Override
      public String toString() {
         return _name;
      }

      private final String _name;

   }

   private static final String PROFILING_REPORT_DIRECTORY_ID = "flowanalysis.report.directory.path"; //NON-NLS-1

   /**
    * Matches any non-empty meter name.
    */
   private static final String RULES_METER_PATTERN = ".+"; //NON-NLS-1

   private static final String RULES_METER_HEADER = "BD Rules Execution Time"; //NON-NLS-1

   /**
    * Matches meter names beginning with "Item:".
    */
   private static final String ITEMS_METER_PATTERN = "Item:.+"; //NON-NLS-1

   private static final String ITEMS_METER_HEADER = "BD Files Checking Time"; //NON-NLS-1

   private UProfiler() {
   }

   /**
    * Return default profiler.
    * @return default profiler.
    */
   public static Profiler getProfiler() {
      return Profiler.getProfiler( FlowAnalysisProfilers.DefaultProfiler.toString() );
   }

   /**
    * Return profiler of the given name.
    * @param profilerType profiler name.
    * @return profiler of the given name.
    */
   public static Profiler getProfiler( FlowAnalysisProfilers profilerType ) {
      // Only RulesProfiler uses this flag; UnitsProfiler gets the directory path directly, which
      // may be null.
      final boolean isProfilingEnabled = isProfilingReportGenerationEnabled();
      switch( profilerType ) {
         case UnitsProfiler: {
            return StoreProfiler.getProfiler( FlowAnalysisProfilers.UnitsProfiler.toString(),
                  getProfilingReportStoreDirectory() );
         }
         case RulesProfiler: {
            return Profiler.getProfiler( FlowAnalysisProfilers.RulesProfiler.toString(), isProfilingEnabled );
         }
         case DefaultProfiler: {
            return Profiler.getProfiler( FlowAnalysisProfilers.DefaultProfiler.toString() );
         }
         // Not reachable with the current constants; falls back to the default profiler.
         default:
            return Profiler.getProfiler( FlowAnalysisProfilers.DefaultProfiler.toString() );
      }
   }

   /**
    * Gets performance meter.
    *
    *
    * @param sName  Name of the performance meter.
    *
    * @return the performance meter.
    */
   public static PerformanceMeter getMeter( String sName ) {
      // Meter ids are scoped to UProfiler.class, so equal names from different callers share one
      // meter.
      return getProfiler().getMeter( PerformanceMeterId.createId( UProfiler.class, sName ) );
   }

   /**
    * Gets performance meter.
    *
    *
    * @param sName
    *           Name of the performance meter.
    *
    * @return the performance meter.
    */
   public static PerformanceMeter getMeter( FlowAnalysisProfilers profiler, String sName ) {
      return getProfiler( profiler ).getMeter( PerformanceMeterId.createId( UProfiler.class, sName ) );
   }

   /**
    * Gets the performance meter named after the given category and description.
    */
   public static PerformanceMeter getMeter( String category, String description ) {
      // For example category "Rules" and description "X" give meter "Rules: X".
      return getMeter( category + ": " + description ); //NON-NLS-1
   }

   /**
    * Check whether profiling information should be generated to report file.
    * @return True if profiling information should be generated into file.
    */
   public static boolean isProfilingReportGenerationEnabled() {
      // Enabled exactly when the directory is set as a system property or environment variable.
      final String storePath = getProfilingReportStoreDirectory();
      return storePath != null;
   }

   /**
    * @return profiling report destination directory or null if no reports
    */
   public static String getProfilingReportStoreDirectory() {
      return USystem.getPropOrEnv( PROFILING_REPORT_DIRECTORY_ID );
   }

   /**
    * Generates profiling information to store file.
    */
   public static void generatePerformanceReport() {
   }

}
