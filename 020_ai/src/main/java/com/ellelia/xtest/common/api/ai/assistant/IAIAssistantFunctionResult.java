package com.ellelia.xtest.common.api.ai.assistant;

/**
 * What a function hands back to the conversation loop.
 */
public interface IAIAssistantFunctionResult {

  /**
   * @return return value from the function to send to AI
   */
  String getReturnValue();

  /**
   * @return whether no more tool calls can be made (e.g. if a function was already called without forwarding)
   *  and no more AI interaction is allowed at all
   */
  boolean isDisallowMoreToolCalls();
}
