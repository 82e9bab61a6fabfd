package com.ellelia.xtest.results.api;

/**
 * A rule violation seen under the id of an equivalent rule.
 */
public interface IRuleEquivalentViolation extends IRuleViolation {

  /**
   * Returns the violation of the original rule.
   */
  public IRuleViolation getOriginalViolation();

}
