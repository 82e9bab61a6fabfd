package com.ellelia.xtest.common.api.ai;

/**
 * Receives a streamed chat response.
 */
public interface IAIStreamResultListener {

  /**
   * Receives parts of the response; one call may carry several chunks.
   */
  public void chunksReceived( IAIChunk... chunks );

  public void notifyCompleted();

  public void notifyFailed( AIException exception );
}
