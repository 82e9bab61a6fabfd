package com.ellelia.xtest.testassist.api.testgen.parameterized;

/**
 * Make set of values to pass to one test case.
 */
public final class TestParametersRow {

  /**
   * The array passed in is stored as is, not copied, so later changes to it show through this row.
   */
  public final TestParameter[] parameters;

  public TestParametersRow( TestParameter... params ) {
    parameters = params;
  }
}
