package com.ellelia.xtest.common.api.ai;

/**
 * A tool which the model may use.
 */
public interface IAITool {

  /**
   * Kind of the tool; the function describes what it does.
   */
  public String getType();

  public IAIFunction getFunction();
}
