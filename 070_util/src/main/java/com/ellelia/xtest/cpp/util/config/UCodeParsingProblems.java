/*
 * Resolves the code-parsing-problems mode ("ignore", "warning" or "error") from a test
 * configuration and answers questions about a resolved mode. getCodeParsingProblemsMode and
 * reportDeprecatedSettings walk the same decision path: an explicit configuration property wins,
 * and otherwise the verbose preference and the ignore-parse-errors property decide.
 * reportDeprecatedSettings prints a low-severity console notice only when the mode comes from
 * those fallback settings. The two predicates take the resolved string.
 */
package com.ellelia.xtest.cpp.util.config;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.util.Properties;

public class UCodeParsingProblems {

   private static String CODE_PARSING_PROBLEMS = "cpptest.staticanalyzer.code_parsing_problems";
   private static String CODE_PARSING_PROBLEMS_VALUE_IGNORE = "ignore";
   private static String CODE_PARSING_PROBLEMS_VALUE_WARNING = "warning";
   private static String CODE_PARSING_PROBLEMS_VALUE_ERROR = "error";

   private UCodeParsingProblems(){}
   
   /**
    * Calling equals on the constant makes a null mode safe. The match is case-sensitive, so
    * "ignore", null, "Warning" or any unknown value yields false.
    */
   public static boolean isReportParsingProblems( String sCodeParsingProblemsMode ){
      return CODE_PARSING_PROBLEMS_VALUE_WARNING.equals( sCodeParsingProblemsMode ) || CODE_PARSING_PROBLEMS_VALUE_ERROR.equals( sCodeParsingProblemsMode );
   }
   
   /**
    * Only the exact string "error" breaks analysis, so "warning" reports problems but lets
    * analysis continue.
    */
   public static boolean isBreakAnalysisOnParsingErrors( String sCodeParsingProblemsMode ){
      return CODE_PARSING_PROBLEMS_VALUE_ERROR.equals( sCodeParsingProblemsMode );
   }
   
   public static String getCodeParsingProblemsMode( ITestConfigurationServiceContext context ){
      Properties testConfigProperties = context.getTestConfiguration().getProperties();
      String sConfigValue = testConfigProperties.getProperty(CODE_PARSING_PROBLEMS);
      // An explicit value is returned unchecked. An unknown value such as "fail" makes both
      // predicates return false.
      if( sConfigValue != null ){
         return sConfigValue;
      }
      
      Properties settings = context.getPreferences();
      // Boolean.parseBoolean gives false for null or for anything other than "true" in any case,
      // so an absent verbose preference means "ignore".
      if( !Boolean.parseBoolean( settings.getProperty( ANALYZER_VERBOSE_KEY ) ) ){
         return CODE_PARSING_PROBLEMS_VALUE_IGNORE;
      }
      
      // For example, verbose "true" with ignore_parse_errors "true" gives "warning", while a
      // missing ignore_parse_errors gives "error".
      if( Boolean.parseBoolean(testConfigProperties.getProperty(IGNORE_PARSE_ERRORS) ) ){
         return CODE_PARSING_PROBLEMS_VALUE_WARNING;
      }else{
         return CODE_PARSING_PROBLEMS_VALUE_ERROR;
      }
   }
   /**
    * Reports deprecation related messages.
    */
   public static void reportDeprecatedSettings( ITestConfigurationServiceContext context, IConsole console ){
      // These checks mirror getCodeParsingProblemsMode step for step, so if one method changes,
      // the other must change with it or the notice will disagree with the mode used.
      Properties testConfigProperties = context.getTestConfiguration().getProperties();
      String sConfigValue = testConfigProperties.getProperty(CODE_PARSING_PROBLEMS);
      if( sConfigValue != null ){
         return;
      }
      
      Properties settings = context.getPreferences();
      if( !Boolean.parseBoolean( settings.getProperty( ANALYZER_VERBOSE_KEY ) ) ){
         return;
      }
      
      if( Boolean.parseBoolean(testConfigProperties.getProperty(IGNORE_PARSE_ERRORS) ) ){
         // This branch corresponds to the "warning" mode and the other branch to the "error" mode.
         console.writeln( Messages.UCodeParsingProblems_OVERRIDE_CODE_PARSING_PROBLEM_REPORT, MessageSeverity.LOW);
      }else{
         console.writeln( Messages.UCodeParsingProblems_OVERRIDE_CODE_PARSING_PROBLEM_BREAK, MessageSeverity.LOW);
      }
   }
   
   /**
    * This key is read from the preferences, not from the test configuration properties.
    */
   private static final String ANALYZER_VERBOSE_KEY = "cpptest.analyzer.verbose";
   private static String IGNORE_PARSE_ERRORS = "com.ellelia.xtest.standards.api.cpp.ignore_parse_errors";

}
