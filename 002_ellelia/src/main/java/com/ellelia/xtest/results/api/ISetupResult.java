package com.ellelia.xtest.results.api;

/**
 * A problem with the setup of an analysis (configuration, environment, missing files ...).
 */
public interface ISetupResult extends IResult {

  /**
   * Returns the type of this setup problem.
   */
  public String getType();

  /**
   * Returns the severity of this setup problem.
   */
  public int getSeverity();

  /**
   * Returns the error details of this setup problem.
   * 
   * @return never <code>null</code>
   */
  public String[] getErrors();

}
