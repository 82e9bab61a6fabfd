/*
 * Defines the string keys under which report parameters are passed, one constant per parameter,
 * with no behavior of its own. As interface fields they are implicitly public, static and final.
 * Being compile-time constants, their values are inlined into the classes that use them, so a
 * changed value takes effect there only after those classes are recompiled.
 */
package com.ellelia.xtest.reports.internal.compatibility;

/**
 * Report parameter names used by the compatibility reports.
 */
public interface IReportsCompatibilityConstants {
   //--------------------------------------------------------------------------
   // Report parameters
   //--------------------------------------------------------------------------

   public final static String HEADER_IMG_PARAM_NAME = "header_img";
   public final static String HEADER_EXP_IMG_PARAM_NAME = "header_exp_img";
   public final static String HEADER_LOGO_IMG_PARAM_NAME = "header_logo_img";
   public final static String AUTHORS_DETAILS_PARAM_NAME = "authors_details";
   public final static String CONTEXTS_DETAILS_PARAM_NAME = "contexts_details";
   public final static String TEST_CASES_DETAILS_PARAM_NAME = "test_cases_details";
   public final static String SUPPR_MSG_PARAM_NAME = "suppr_msgs";
   public final static String DEVELOPER_ERRORS_PARAM_NAME = "dev_errors";
   public final static String DEVELOPER_REPORTS_PARAM_NAME = "dev_reports";
   public final static String TEST_CONFIG_NAME_PARAM_NAME = "test_config_name";
   public final static String TEST_CONFIG_ORIGIN_PARAM_NAME = "test_config_origin";
   public final static String SHOW_ACTIVE_RULES_PARAM_NAME = "show_active_rules";
   /**
    * SEND_LINKS_ONLY, WIDTH and AUTHORS_IGNORECASE lack the _PARAM_NAME suffix but are keys like
    * the rest; only the string value matters.
    */
   public final static String SEND_LINKS_ONLY = "send_links_only_mode";
   public final static String TEST_PARAMS_PARAM_NAME = "test_params";
   public final static String WIDTH = "width";
   public final static String RULES_DIR_PATH_PARAM_NAME = "rules_dir_path";
   public final static String AUTHORS_IGNORECASE = "authors_ignorecase";
   public final static String GENERATE_GRAPHS_PARAM_NAME = "generate_graphs";
   /**
    * The key is the value "associations"; renaming the constant leaves the key unchanged, while
    * editing the string changes it.
    */
   public final static String ACCOCIATIONS_PARAM_NAME = "associations";
   public final static String PROCESS_QUICK_FIXES_PARAM_NAME = "process_quick_fixes";
   public final static String TEST_SUITES_ONLY_PARAM_NAME = "test_suites_only";
   public final static String FAILED_TESTS_ONLY_PARAM_NAME = "failed_tests_only";
}
