package com.ellelia.xtest.testassist.api.testgen.preconditions;

/**
 * Preconditions with a series of scenarios.
 */
public interface ISeriesOfPreconditions extends ITestPreconditions {
  /**
   * Switch to the next scenario.
   * @return whether there is a next scenario. If the method returns <code>false</code> there is
   * no other scenario.
   */
  public boolean nextCase();
}
