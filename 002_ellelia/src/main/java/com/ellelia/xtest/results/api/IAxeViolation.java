package com.ellelia.xtest.results.api;

/**
 * A violation of an accessibility rule found by a functional test.
 */
public interface IAxeViolation extends IFunctionalTestViolation {

  /**
   * The violated rule; its details are read from this object.
   */
  public IAxeRule getAxeRule();

  public String getCssLocator();

  public String getHtml();

  public String getSummary();

  public String getOtherInfo();

}
