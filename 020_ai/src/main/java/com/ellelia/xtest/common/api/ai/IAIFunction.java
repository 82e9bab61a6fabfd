package com.ellelia.xtest.common.api.ai;

/**
 * A function which the model may call.
 */
public interface IAIFunction {

  /**
   * Name by which the model refers to this function.
   */
  public String getName();

  public String getDescription();

  /** @return JSON schema of the parameters */
  public Object getParameters();
}
