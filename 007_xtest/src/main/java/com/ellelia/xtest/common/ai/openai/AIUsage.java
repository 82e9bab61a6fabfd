/*
 * Holds the three token counts read from a chat reply's usage block. The parser fills them from
 * prompt_tokens, completion_tokens and total_tokens, and they cannot change after construction.
 */
package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.IAIUsage;

/**
 * Basic implementation of {@link IAIUsage IAIUsage} interface.
 */
public class AIUsage implements IAIUsage {

  private int _promptTokens;
  private int _completionTokens;
  private int _totalTokens;

  /**
   * Values are stored exactly as given, with no check that the total equals the sum, e.g. 12, 30,
   * 42.
   */
  public AIUsage( int promptTokens, int completionTokens, int totalTokens ) {
    _promptTokens = promptTokens;
    _completionTokens = completionTokens;
    _totalTokens = totalTokens;
  }

  @Override
  public int getPromptTokens() {
    return _promptTokens;
  }

  @Override
  public int getCompletionTokens() {
    return _completionTokens;
  }

  @Override
  public int getTotalTokens() {
    return _totalTokens;
  }
}
