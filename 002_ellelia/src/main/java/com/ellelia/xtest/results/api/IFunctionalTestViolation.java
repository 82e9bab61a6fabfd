package com.ellelia.xtest.results.api;

/**
 * A failure of a functional test.
 */
public interface IFunctionalTestViolation extends IExecutionViolation {

  public String getToolSource();

  public String getDetails();

  public String getPageDescription();

  /**
   * A primitive boolean, so fatality is never unknown, unlike the nullable traffic details.
   */
  public boolean isFatal();

  public String getLinkableID();

  /**
   * Returns the traffic of the failed test, or <code>null</code>.
   */
  public ITrafficDetails getTrafficDetails();

}
