package com.ellelia.xtest.results.api;

/**
 * A violation of a coding standard rule.
 */
public interface IRuleViolation extends ILanguageViolation {

  /**
   * Returns the id of the violated rule.
   */
  public String getRuleId();

}
