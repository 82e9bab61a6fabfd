package com.ellelia.xtest.testcases.api;

/**
 * A test (test case) of a test suite.
 */
public interface ITest extends ITestArtifact {

  /**
   * Returns the id of the test as the test framework gave it; by default the same as the id.
   */
  public default String getRawId() {
    // Implementations whose framework id differs from getId override this.
    return getId();
  }

}
