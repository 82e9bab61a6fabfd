package com.ellelia.xtest.testassist.api.visitors;

/**
 * Provider of additional information for flow tree results.
 */
public interface IFlowTreeResultCategory {

  /**
   * Returns name of category
   */
  public String getName();

  /**
   * Returns image resource id related to category
   */
  public String getImageId();

}
