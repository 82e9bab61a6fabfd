/*
 * Message strings for the simple reporter and the limited-amount updator. The fields have no
 * initializers here. The static block passes this class to initMessages, and Java runs that block
 * before another class can read any field.
 */
package com.ellelia.jtest.controller.internal.simple.impl;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String SimpleReporter_FILES_IN_SCOPE;
  public static String SimpleReporter_RULES_VIOLATED;
  public static String SimpleReporter_METRICS_ENABLED;
  public static String SimpleReporter_METRICS_ENABLED_NONE;
  public static String SimpleReporter_STATIC_ANALYSIS_VIOLATIONS;
  public static String SimpleReporter_SUPPRESSED__VIOLATIONS;
  public static String SimpleReporter_UNIT_TEST_FAILURES;
  public static String SimpleReporter_EXECUTED_TEST_CASES;
  public static String SimpleReporter_INDENTATION_PASSED;
  public static String SimpleReporter_INDENTATION_FAILED;
  public static String SimpleReporter_INDENTATION_INCOMPLETE;
  public static String SimpleReporter_COVERAGE__FORMAT;
  /**
   * Bound in FAForUTAModeReporter with the elapsed whole seconds as its only argument.
   */
  public static String SimpleReporter_EXECUTION_TIME;

  public static String LimitedAmountUpdator_TESTED_FILES_LIMIT_WARN__FORMAT;
  public static String LimitedAmountUpdator_TESTED_FILES_LIMIT_INFO__FORMAT;

  static {
    // Must stay in this class's static initializer so it runs before any field is read.
    initMessages(Messages.class);
  }

  private Messages() {
    // Prevents the instantiation.
  }
}
