package com.ellelia.xtest.testcases.api;

/**
 * A test suite: a group of tests and nested suites.
 */
public interface ITestSuite extends ITestArtifact {

  /**
   * Returns the tests and suites of this suite.
   */
  public ITestArtifact[] getTests();

}
