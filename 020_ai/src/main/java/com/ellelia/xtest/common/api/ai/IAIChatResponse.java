package com.ellelia.xtest.common.api.ai;

import java.util.List;

/**
 * Response of a chat request.
 */
public interface IAIChatResponse {

  /**
   * The model's answers to the request, one per choice.
   */
  public List<IAIChoice> getChoices();

  /**
   * Tokens counted for the request.
   */
  public IAIUsage getUsage();
}
