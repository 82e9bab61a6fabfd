package com.ellelia.xtest.common.api.ai;

/**
 * A use of a tool asked by the model.
 */
public interface IAIToolCallResult {

  /** @return index of the call in a streamed response, may be <code>null</code> */
  public Integer getIndex();

  /**
   * Id the model gives to this call.
   */
  public String getId();

  public String getType();

  public IAIFunctionCallResult getFunctionCallResult();
}
