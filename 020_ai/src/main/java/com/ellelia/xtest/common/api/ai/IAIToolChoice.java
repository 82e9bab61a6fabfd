package com.ellelia.xtest.common.api.ai;

/**
 * The tool which the model has to use.
 */
public interface IAIToolChoice {

  public String getType();

  /**
   * Name of the function the model is made to use.
   */
  public String getName();
}
