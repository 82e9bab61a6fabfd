/*
 * Holds message strings as public static fields that NLS.initMessages receives when the class
 * initializes. Other classes read them, for example through getFormatted with an array of
 * arguments such as a source file name.
 */
package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS
{
   public static String DefaultStaticAnalyzer_NOT_LICENSED;
   public static String DefaultStaticAnalyzer_NOT_LICENSED_SETUP_PROBLEM;
   public static String DefaultStaticAnalyzer_NOT_LICENSED_SETUP_PROBLEM_TYPE;
   public static String DefaultStaticAnalyzer_STARTING;
   public static String DefaultStaticAnalyzer_READING_METRIC_RESULTS_FOR;
   public static String DefaultStaticAnalyzer_COMPILER_NOT_CONFIGURED_FOR;
   public static String RulesManager_UPDATING_RULES;
   public static String DefaultStaticAnalyzer_ANALYZER_NAME;

   /**
    * This runs once, at class initialization, before any field can first be read.
    */
   static
   {
      NLS.initMessages( Messages.class );
   }

   private Messages() {}
}
