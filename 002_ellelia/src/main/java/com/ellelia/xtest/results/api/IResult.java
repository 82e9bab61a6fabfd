package com.ellelia.xtest.results.api;

/**
 * A single result produced by an analyzer: a violation, a metric, a setup problem, a test
 * result, or a piece of information about the analysis itself.
 */
public interface IResult {

  /**
   * Returns the message of this result.
   * 
   * @return the message; may be empty
   */
  public String getMessage();

}
