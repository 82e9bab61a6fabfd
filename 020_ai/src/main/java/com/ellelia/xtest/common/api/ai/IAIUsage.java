package com.ellelia.xtest.common.api.ai;

/**
 * Tokens used by an AI request.
 */
public interface IAIUsage {

  public int getPromptTokens();

  public int getCompletionTokens();

  /**
   * Total tokens counted for the request, as reported.
   */
  public int getTotalTokens();
}
