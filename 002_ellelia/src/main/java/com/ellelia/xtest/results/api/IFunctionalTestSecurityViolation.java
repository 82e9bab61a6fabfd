package com.ellelia.xtest.results.api;

/**
 * A security problem found by a functional test.
 */
public interface IFunctionalTestSecurityViolation extends IFunctionalTestViolation {

  public IFunctionalSecurityCategory getSecurityCategory();

  public String getInstanceURL();

  public String getMethod();

  public String getParameter();

  public String getAttack();

  public String getOtherInfo();

  /**
   * Confidence of this instance; the category from getSecurityCategory has its own confidence
   * value as well.
   */
  public String getConfidence();

  public String getEvidence();

}
