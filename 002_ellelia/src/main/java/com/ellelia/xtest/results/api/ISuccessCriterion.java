package com.ellelia.xtest.results.api;

/**
 * An accessibility success criterion checked by a rule.
 */
public interface ISuccessCriterion {

  public String getLabel();

  /**
   * Returned as a String, not a URL, so no format is enforced.
   */
  public String getUrl();

}
