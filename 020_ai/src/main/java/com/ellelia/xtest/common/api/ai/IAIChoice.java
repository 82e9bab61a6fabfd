package com.ellelia.xtest.common.api.ai;

/**
 * One answer of a chat response.
 */
public interface IAIChoice {

  public IAIMessage getMessage();

  /**
   * Why the model stopped producing this answer.
   */
  public String getFinishReason();
}
