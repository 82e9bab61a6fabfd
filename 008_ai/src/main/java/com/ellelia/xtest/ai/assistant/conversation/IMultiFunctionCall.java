package com.ellelia.xtest.ai.assistant.conversation;

import com.ellelia.xtest.common.api.ai.IAIToolCallResult;
import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;

import java.util.List;

/**
 * Handles every tool call of one response together. It must return one value per call, in the same
 * order, because Conversation indexes the array by call.
 */
public interface IMultiFunctionCall {

   /**
    * Apply on multiple functions (the specific function name is unknown), return the input values for next call.
    */
   public String[] apply( List<IAIToolCallResult> toolCallResults, IConversationPrompts prompts );
}
