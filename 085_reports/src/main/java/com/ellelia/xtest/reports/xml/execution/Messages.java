/*
 * Holds this package's message strings, exposed as public static fields.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Access to internationalized messages.
 */
final class Messages
  extends NLS
{
  /**
   * Runs once when the class loads, passing this class to initMessages.
   */
  static
  { initMessages( Messages.class ); }
  private Messages() {}

  public static String PASSED_TOTAL;
  public static String TESTS_STUCTURE_PROBLEM;
  public static String TESTS_STUCTURE_PROBLEM_MESSAGE;
  public static String TESTS_STUCTURE_PROBLEM_MESSAGE_DETAIL;
  public static String TESTS_STUCTURE_SINGLE_PROBLEM_MESSAGE_DETAIL;
}
