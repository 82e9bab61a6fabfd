package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Holds the localized texts as public static fields. None is assigned in this file; they get their
 * values only from initMessages in the static block.
 */
public final class Messages extends NLS {

  public static String UNKNOWN_LABEL;

  /**
   * Each execution category has a NAME, LABEL and DESC, and some also have LABEL_LINE1 and
   * LABEL_LINE2.
   */
  public static String EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_LABEL;
  public static String EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_NAME;
  public static String EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_DESC;
  public static String EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_LABEL_LINE1;
  public static String EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_LABEL_LINE2;
  public static String EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_LABEL;
  public static String EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_NAME;
  public static String EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_DESC;
  public static String EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_LABEL_LINE1;
  public static String EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_LABEL_LINE2;
  public static String EXECUTION_CATEGORY_TEST_CASE_ACTIONS_LABEL;
  public static String EXECUTION_CATEGORY_TEST_CASE_ACTIONS_NAME;
  public static String EXECUTION_CATEGORY_TEST_CASE_ACTIONS_DESC;
  public static String EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_LABEL;
  public static String EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_NAME;
  public static String EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_DESC;
  public static String EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_LABEL_LINE1;
  public static String EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_LABEL_LINE2;

  public static String EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_LABEL;
  public static String EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_NAME;
  public static String EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_DESC;
  public static String EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_LABEL_LINE1;
  public static String EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_LABEL_LINE2;

  /**
   * The INSURE group has no DESC field, so OptionalExecutionCategoriesProvider passes the NAME
   * text where other groups pass a DESC.
   */
  public static String EXECUTION_CATEGORY_INSURE_VIOLATIONS_LABEL;
  public static String EXECUTION_CATEGORY_INSURE_VIOLATIONS_NAME;
  public static String EXECUTION_CATEGORY_INSURE_VIOLATIONS_LABEL_LINE1;
  public static String EXECUTION_CATEGORY_INSURE_VIOLATIONS_LABEL_LINE2;

  /**
   * Subcategories come in pairs, a full LABEL and a SHORT_LABEL. The provider passes the short one
   * first.
   */
  public static String EXECUTION_SUBCATEGORY_EXCEPTIONS_LABEL;
  public static String EXECUTION_SUBCATEGORY_EXCEPTIONS_SHORT_LABEL;
  public static String EXECUTION_SUBCATEGORY_FAILURES_LABEL;
  public static String EXECUTION_SUBCATEGORY_FAILURES_SHORT_LABEL;
  public static String EXECUTION_SUBCATEGORY_UNVERIFIED_EXCEPTIONS_LABEL;
  public static String EXECUTION_SUBCATEGORY_UNVERIFIED_EXCEPTIONS_SHORT_LABEL;
  public static String EXECUTION_SUBCATEGORY_TEST_CASE_ACTIONS_SHORT_LABEL;
  public static String EXECUTION_SUBCATEGORY_TEST_CASE_ACTIONS_LABEL;
  public static String EXECUTION_SUBCATEGORY_UNVERIFIED_FAILURES_LABEL;
  public static String EXECUTION_SUBCATEGORY_UNVERIFIED_FAILURES_SHORT_LABEL;
  public static String EXECUTION_SUBCATEGORY_CONTRACT_VIOLATION_LABEL;
  public static String EXECUTION_SUBCATEGORY_CONTRACT_VIOLATION_SHORT_LABEL;
  public static String EXECUTION_SUBCATEGORY_PROFILE_PROBLEM_LABEL;
  public static String EXECUTION_SUBCATEGORY_PROFILE_PROBLEM_SHORT_LABEL;
  public static String EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_DISTRIBUTION_LABEL;
  public static String EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_DISTRIBUTION_SHORT_LABEL;
  public static String EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_LABEL;
  public static String EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_SHORT_LABEL;

  public static String EXECUTION_SUBCATEGORY_INSURE_COMPILE_VIOLATIONS_LABEL;
  public static String EXECUTION_SUBCATEGORY_INSURE_COMPILE_VIOLATIONS_SHORT_LABEL;
  public static String EXECUTION_SUBCATEGORY_INSURE_RUNTIME_VIOLATIONS_LABEL;
  public static String EXECUTION_SUBCATEGORY_INSURE_RUNTIME_VIOLATIONS_SHORT_LABEL;
  public static String EXECUTION_SUBCATEGORY_INSURE_LEAKS_LABEL;
  public static String EXECUTION_SUBCATEGORY_INSURE_LEAKS_SHORT_LABEL;

  public static String EXECUTION_SUBCATEGORY_EXECUTION_PROBLEMS_LABEL;
  public static String EXECUTION_SUBCATEGORY_EXECUTION_PROBLEMS_SHORT_LABEL;
  public static String EXECUTION_SUBCATEGORY_TEST_PROBLEMS_LABEL;
  public static String EXECUTION_SUBCATEGORY_TEST_PROBLEMS_SHORT_LABEL;

  public static String UNABLE_GET_CONTENTS;

  public static String LOCALLY_MODIFIED_REVISION_NAME;

  public static String UNKNOWN_REVISION_NAME;

  public static String REVISION_INFO_PREFIX;

  public static String TIME_INFO_PREFIX;

  /**
   * ReviewViolation uses this as the message when the first review activity has no comment.
   */
  public static String REVIEW_ISSUE_DEFAULT_MSG;

  static {
    // This runs once, when the class is first loaded. Code outside the class therefore only reads
    // the fields after initMessages has filled them.
    initMessages( Messages.class );
  }

  /**
   * The class only carries static texts and is never instantiated.
   */
  private Messages() {}
}
