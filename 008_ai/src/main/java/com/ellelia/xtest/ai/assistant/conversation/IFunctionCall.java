package com.ellelia.xtest.ai.assistant.conversation;

import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;

/**
 * Runs a registered function; a non-blank return value is sent back to the model as the next
 * input.
 */
public interface IFunctionCall {

   /**
    * Apply on one specific function, return the input value for next call.
    */
   public String apply( String arguments, IConversationPrompts prompts );
}
