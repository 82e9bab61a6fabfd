/*
 * Declares public static text fields for rule labels, options, group notes and progress messages.
 * Nothing in this class assigns them, so each starts as null until the static initializer's call
 * runs. That call passes the class object to initExternalMessages from the inherited base, and it
 * runs once, when the class is first initialized, so the first read of any field from another
 * class triggers it.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

/**
 * Message bundle for NLS.
 */
public final class Messages extends ExternalNLS {

  /**
   * Like every field here, this is non-final and unassigned in this class, which leaves it open to
   * being set after declaration by the static initializer's call.
   */
  public static String RuleEnforcerRunner_PROCESSED;

  public static String RuleEnforcerRunner_DONE;

  public static String LEAK_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;

  public static String LEAK_RULE_SHOW_ASSERTION_FAILS_MESSAGE;

  public static String LEAK_RULE_VALUE; 

  public static String STORE_BY_TP_METHODS_CHECKBOX_TITLE;

  public static String DONT_REPORT_LEAKS_AT_TERMINATION_CHECKBOX_TITLE;

  public static String RESOURCE_LEAKS_GROUP_LABEL;

  public static String RESOURCE_LEAKS_THIRD_PARTY_METHODS_STORE_ANY;

  public static String RESOURCE_LEAKS_THIRD_PARTY_METHODS_STORE_NAME_PATTERN;

  public static String RESOURCE_LEAKS_FIELDS_STORING_RESOURCES;

  public static String RESOURCE_AGGRESSIVE_MODE_TITLE;

  public static String RESOURCE_ALLOCATORS;

  public static String RESOURCE_CLOSERS;

  public static String COLUMN_NAME_DEFINITIONS_IN_SUBCLASSES;

  public static String COLUMN_NAME_CONSIDER_SUBTYPES;

  public static String UNREACHABLE_CODE_PARAM_NAME;

  public static String UNREACHABLE_DEFAULT_SWITCH_BRANCH_CHECKBOX_TITLE;

  public static String UNREACHABLE_CODE_REPORT_NAMED_CONSTANT_VIOLATIONS_CHECKBOX_TITLE;

  /**
   * The visibility level fields are declared from 4 down to 0.
   */
  public static String UNREACHABLE_CODE_VISIBILITY_LEVEL_4;

  public static String UNREACHABLE_CODE_VISIBILITY_LEVEL_3;

  public static String UNREACHABLE_CODE_VISIBILITY_LEVEL_2;

  public static String UNREACHABLE_CODE_VISIBILITY_LEVEL_1;

  public static String UNREACHABLE_CODE_VISIBILITY_LEVEL_0;

  public static String NULL_POINTER_RULE_SOURCE_OF_NULL_VALUE;

  public static String NULL_POINTER_RULE_NULL_VALUE_CARRIER;

  public static String NULL_POINTER_RULE_ERROR_MESSAGE_PATTERN;

  public static String UnreleasedLock_MESSAGE;

  public static String UnreleasedLock_SOURCE;

  public static String UnreleasedLock_POINT;  

  public static String UnreleasedLock_VALUE; 
  
  public static String NULL_POINTER_RULE_DEPENDANT_PARAMETERS_GROUP_ID;

  public static String NULL_POINTER_RULE_NULL_CHECKS_PARAM_LABEL;

  public static String NULL_POINTER_RULE_NULL_CHECKS_PARAM_EXCEPTIONS;

  public static String CodingStandardsFARulesProvider_BugDetective;

  public static String ParameterizableResourceLeaksRule_Error_Message_Pattern;

  public static String ParameterizableResourceLeaksRule_RETURN_RESOURCE_COLUMN_LABEL;

  public static String ParameterizableResourceLeaksRule_THIS_OBJECT_RESOURCE_COLUMN_LABEL;

  public static String ParameterizableResourceLeaksRule_RESOURCE_PARAMETER_NUMBER_COLUMN_LABEL;

  public static String ResourcesGroupPreferencesUI_ALLOCATION_METHODS;

  public static String ResourcesGroupPreferencesUI_CLOSE_METHODS;

  public static String PB_CATEGORY_TITLE;

  public static String CO_CATEGORY_TITLE;

  public static String RES_CATEGORY_TITLE;

  public static String SECURITY_CATEGORY_TITLE;

  public static String TRS_CATEGORY_TITLE;

  public static String Bug_Detective_Files_Checked;

  public static String Bug_Detective_Preparing_To_Check;

  public static String CodingStandardsFAPreferences_CUSTOM_TERMINATING_FUNCTIONS;

  public static String CodingStandardsFAPreferences_ALL_RULES_DISABLED;

  /**
   * The fields from here to MEMCPP_GROUP_NOTE follow one naming scheme: a group prefix followed by
   * _GROUP_NOTE.
   */
  public static String CHN_GROUP_NOTE;

  public static String GSS_GROUP_NOTE;

  public static String IMGRES_GROUP_NOTE;

  public static String J2MECONN_GROUP_NOTE;

  public static String JDBCCONN_GROUP_NOTE;

  public static String JDBCRS_GROUP_NOTE;

  public static String JDBCSTMT_GROUP_NOTE;

  public static String JMS_GROUP_NOTE;

  public static String LOG_GROUP_NOTE;

  public static String MAIL_GROUP_NOTE;

  public static String PROCESS_GROUP_NOTE;

  public static String RAF_GROUP_NOTE;

  public static String SOCK_GROUP_NOTE;

  public static String STREAMS_GROUP_NOTE;

  public static String SWT_GROUP_NOTE;

  public static String XMLCONN_GROUP_NOTE;

  public static String CUSTOM_GROUP_NOTE;

  public static String DIRSC_GROUP_NOTE;

  public static String DLHC_GROUP_NOTE;

  public static String FILEC_GROUP_NOTE;

  public static String GLOBC_GROUP_NOTE;

  public static String HOSTENTC_GROUP_NOTE;

  public static String MCATC_GROUP_NOTE;

  public static String PIPEC_GROUP_NOTE;

  public static String REGC_GROUP_NOTE;

  public static String MEMC_GROUP_NOTE;

  public static String MEMWIN_GROUP_NOTE;

  public static String MEMCPP_GROUP_NOTE;

  public static String BADFREEF_CUSTOM_API;
  
  public static String BD_ANALYSIS_ERRORS;
  
  public static String ERROR_DURING_PARSING_FILE;
  
  public static String AGGRESSIVE_MODE_TITLE;
  
  public static String AGGRESSIVE_MODE_TOOLTIP;

  public static String UnreleasedLockRule_ALLOWED_EXITINGS_TITLE;

  public static String UnreleasedLockRule_ALLOWED_EXITINGS_TOOLTIP;

  public static String StringNullRule_VIOLATION_POINT;
  
  /**
   * These names are spelled "Enfrocer" and "Retriver" as declared, so any other code that reads
   * them has to use the same spelling.
   */
  public static String FARuleEnfrocerRetriver_TITLE;
  
  public static String FARuleEnfrocerRetriver_INITFAILED;
  
  public static String FARuleEnfrocerRetriver_RULESINITFAILED;
  
  public static String FARuleEnfrocerRetriver_CONTINUEANALYSIS;
  
  public static String FlowAnalysisRunnable_ANALYZING_TESTABLE;
  
  public static String FlowAnalysisRunnable_ANALYZING_GRAPH;
  
  public static String SingletonRuleEnforcingTracker_CHECKED_ITEMS;
  
  public static String SHOW_INCOMPLETE_PATHS;
  
  
  static {
    // Runs before any field can be read from another class, since reading a static field first
    // initializes the class.
    initExternalMessages( Messages.class );
  }

  /**
   * With only a private constructor and static members, the class cannot be instantiated from
   * other classes.
   */
  private Messages() {}
}
