/*
 * Holds a parsed chat reply: its choices in server order and the usage counts, which may be null.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIChatResponse;
import com.ellelia.xtest.common.api.ai.IAIChoice;
import com.ellelia.xtest.common.api.ai.IAIUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of {@link IAIChatResponse IAIChatResponse} interface.
 */
public class AIChatResponse implements IAIChatResponse {

  /**
   * The constructor replaces the empty list, so getChoices returns exactly what was passed,
   * including null.
   */
  private List<IAIChoice> _choices = new ArrayList<>();
  private IAIUsage _usage;

  public AIChatResponse( List<IAIChoice> choices, IAIUsage usage ) {
    _choices = choices;
    _usage = usage;
  }

  @Override
  public List<IAIChoice> getChoices() {
    return _choices;
  }

  @Override
  public IAIUsage getUsage() {
    return _usage;
  }
}
