/*
 * Holds user-facing text in public static String fields, which the static initializer passes to
 * initMessages when the class loads, before any field is read; the analyzer formats some of these
 * texts through getFormatted, and the private constructor blocks instances.
 */
package com.ellelia.xtest.cpp.analyzer.global;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {

   // Global analyzer
   public static String GlobalAnalyzer_ANALYZER_NAME;
   public static String GlobalAnalyzer_NOT_LICENSED;
   public static String GlobalAnalyzer_NOT_LICENSED_SETUP_PROBLEM;
   public static String GlobalAnalyzer_NOT_LICENSED_SETUP_PROBLEM_TYPE;
   public static String GlobalAnalyzer_STARTING;
   public static String GlobalAnalyzer_CALCULATING_JAVA_RULE;
   public static String GlobalAnalyzer_READING_RESULTS_FOR;

   static {
      // initialize resource bundle
      initMessages( Messages.class );
   }

   private Messages() {
   }

}
