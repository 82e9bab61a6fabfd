/*
 * One choice of a full chat reply: the message and its finish reason string, both stored as given
 * and not changed afterwards.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIChoice;
import com.ellelia.xtest.common.api.ai.IAIMessage;

/**
 * Basic implementation of {@link IAIChoice IAIChoice} interface.
 */
public class AIChoice implements IAIChoice {
  private IAIMessage _message;
  private String _sFinishReason;

  public AIChoice( IAIMessage message, String finishReason ) {
    _message = message;
    _sFinishReason = finishReason;
  }

  @Override
  public IAIMessage getMessage() {
    return _message;
  }

  @Override
  public String getFinishReason() {
    return _sFinishReason;
  }
}
