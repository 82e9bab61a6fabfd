package com.ellelia.jtest.common.basic.constants;

/**
 * Constants used to support unit testing.
 *
 */
public interface ITestConstants
{
  /** Test id used for analysis outside of unit test run */
  String NO_TEST_ID = "NO_TEST";

  /**
   * A reserved test case id for results that do not belong to a named test case; it should not
   * clash with real test names.
   */
  String NO_TESTCASE_ID = "__default__parasoft__";

}
