package com.ellelia.xtest.results.api;

/**
 * A category of security problems found by functional tests.
 */
public interface IFunctionalSecurityCategory {

  public String getName();

  public String getDescription();

  public String getSolution();

  public String getReference();

  public String getRisk();

  public String getOwaspId();

  public String getCWE();

  /**
   * A violation has its own getConfidence as well, separate from this category value.
   */
  public String getConfidence();

}
