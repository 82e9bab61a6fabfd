/*
 * Immutable pair of the text returned to the model and a flag that stops further tool calls. The
 * text may be null when the message was already shown directly.
 */
package com.ellelia.xtest.ai.assistant.functions;

import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionResult;

public class AIAssistantFunctionResult implements IAIAssistantFunctionResult {

  private final String returnValue;
  private final boolean disallowMoreToolCalls;

  
  
  public AIAssistantFunctionResult(String returnValue, boolean disallowMoreToolCalls) {
    this.returnValue = returnValue;
    this.disallowMoreToolCalls = disallowMoreToolCalls;
  }

  @Override
  public String getReturnValue() {
    return returnValue;
  }


  @Override
  public boolean isDisallowMoreToolCalls() {
    return disallowMoreToolCalls;
  }

}
