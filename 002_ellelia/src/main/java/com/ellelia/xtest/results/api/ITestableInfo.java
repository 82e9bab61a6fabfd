package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.ITestableInput;

/**
 * Information about the analysis of one testable input.
 */
public interface ITestableInfo extends IResult {

  /**
   * Being an IResult, this info flows through the same processors and reporters as violations.
   */
  public ITestableInput getTestableInput();

  public String getAnalyzerId();

  /**
   * Returns whether the input was analyzed.
   */
  public boolean isAnalyzed();

  /**
   * Returns the number of results of the input, or <code>null</code> if not known.
   */
  public Integer getResultsCount();

}
