/*
 * Stores three token counts exactly as passed and returns them through the IAIUsage getters.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIUsage;

public class AIUsage implements IAIUsage {

  private int _promptTokens;
  private int _completionTokens;
  private int _totalTokens;

  /**
   * The total is kept as given and is not checked against prompt plus completion.
   */
  public AIUsage(int promptTokens, int completionTokens, int totalTokens) {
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
