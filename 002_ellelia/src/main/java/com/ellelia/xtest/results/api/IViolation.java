package com.ellelia.xtest.results.api;

/**
 * A violation found by an analyzer at some location.
 */
public interface IViolation extends IAttributedResult {

  /**
   * Returns the id of the analyzer that reported this violation.
   */
  public String getAnalyzerId();

  /**
   * Returns the location of this violation.
   */
  public IResultLocation getResultLocation();

}
