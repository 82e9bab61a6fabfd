package com.ellelia.xtest.common.api.ai;

/**
 * One answer of a streamed chunk.
 */
public interface IAIChunkChoice {

  /**
   * Tells which choice of the response this part continues.
   */
  public int getIndex();

  public IAIChunkDelta getDelta();

  public String getFinishReason();
}
