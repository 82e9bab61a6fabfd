/*
 * Holds the duplicate-code package's externalized texts. None of the public static String fields
 * is assigned in this class, so their values come from the initMessages call, made with this
 * class.
 */
package com.ellelia.xtest.dupcode;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Externalized strings.
 */
final class Messages extends NLS {
   /**
    * Private so the class is only used through its static fields.
    */
   private Messages() {}

   public static String LOW_DISK_SPACE;

   public static String PROBLEMS_WHILE_PARSING;

   public static String PROGRESS_PARSED_INPUTS_SKIPPED;
   public static String PROGRESS_PARSED_INPUTS;
   public static String PROGRESS_PARSED;

   public static String PARSER_ENABLED_WITH_RULES;
   public static String PARSERS_ENABLED_WITH_TOTAL_RULES;
   public static String DETECTION_ENABLED;
   public static String DETECTION_NOT_ENABLED;

   public static String PRE_ANALYZER_NAME;
   public static String ANALYZER_NAME;
   public static String ANALYZER_SHORT_NAME;

   //**************************************************************************
   // Static section
   //**************************************************************************

   static {
      // Runs once at class initialization, which the first read of any of these non-final fields
      // triggers, so the call happens before that read returns.
      initMessages(Messages.class);
   }
}
