/*
 * Holds the texts for analysis progress steps and failures as public static strings. The static
 * initializer fills them through NLS when the class is first used.
 */
package com.ellelia.xtest.testimpact;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Final with a private constructor, so the class is used only through its static fields.
 */
public final class Messages extends NLS {

   /**
    * Reading any of these fields triggers the static initializer first, so callers never see them
    * before it has run.
    */
   public static String RUNNING_TIA;
   public static String GET_MODIFIED_LOCATIONS;
   public static String READ_BASELINE_LOCATIONS;
   public static String READ_TARGET_REPORT_LOCATIONS;
   public static String READ_TARGET_SRC_LOCATIONS;
   public static String GET_IMPACTED_TESTS;
   public static String GET_TEST_CASES;
   public static String GET_ITEMS_FOR_BASELINE_LOC;
   public static String GET_ITEMS_FOR_TARGET_LOC;
   public static String GET_TESTS_FOR_LOC;
   public static String LOADING_BASELINE_CVG;
   public static String LOADING_TARGET_CVG;
   /**
    * Failure texts for reading baseline and target reports, locations, test data, coverage data
    * and storage.
    */
   public static String IO_PROBLEM_BASELINE;
   public static String IO_PROBLEM_TARGET;
   public static String IO_PROBLEM_LOC_READING;
   public static String IO_PROBLEM_TEST_LOC_READING;
   public static String IO_PROBLEM_TEST_CASE_READING;
   public static String IO_PROBLEM_GET_COV_BASELINE_DATA;
   public static String IO_PROBLEM_GET_COV_TARGET_DATA;
   public static String IO_PROBLEM_BASELINE_STORAGE;
   public static String IO_PROBLEM_TARGET_STORAGE;
   public static String IO_PROBLEM_STORAGE;


   static {
      // Load message values from bundle file
      NLS.initMessages( Messages.class );
   }


   /**
    * Private constructor to block instantiation.
    */
   private Messages() {}
}
