package com.ellelia.xtest.common.api.ai;

/**
 * A call of a function asked by the model.
 */
public interface IAIFunctionCallResult {

  /**
   * Name of the function the model asks to call.
   */
  public String getName();

  /** @return JSON arguments of the call */
  public Object getArguments();
}
