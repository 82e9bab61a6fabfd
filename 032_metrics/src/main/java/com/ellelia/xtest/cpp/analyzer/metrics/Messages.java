package com.ellelia.xtest.cpp.analyzer.metrics;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * Localized strings for this package. The static fields are filled reflectively when the class
 * loads, so a field name must match its key in the message bundle.
 */
public class Messages extends NLS {

   // Metrics analyzer
   public static String MetricsAnalyzer_ANALYZER_NAME;
   public static String MetricsAnalyzer_NOT_LICENSED;
   public static String MetricsAnalyzer_NOT_LICENSED_SETUP_PROBLEM;
   public static String MetricsAnalyzer_NOT_LICENSED_SETUP_PROBLEM_TYPE;
   public static String MetricsAnalyzer_STARTING;
   public static String MetricsAnalyzer_CALCULATING_METRIC;
   public static String MetricsCWDataHandler_READING_METRIC_RESULTS_FOR;

   static {
      // initialize resource bundle
      initMessages( Messages.class );
   }

   private Messages() {
   }

}
