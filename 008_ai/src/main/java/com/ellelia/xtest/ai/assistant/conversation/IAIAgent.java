package com.ellelia.xtest.ai.assistant.conversation;

import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Conversation prompts for a named agent, with an exit policy and a scope check used to choose the
 * next agent.
 */
public interface IAIAgent extends IConversationPrompts {

   String getAgentName();

   enum ExitPolicy {
      ALWAYS, NEVER,
   }

   ExitPolicy getExitPolicy();

   /**
    * Returns the fallback Agent if the next Agent determined exceeds the scope of the current prompt.
    */
   default String getFallbackAgent( String userPrompt, IParasoftServiceContext context ) {

      return null;
   }

   /**
    * Judgment of whether the prompt exceeds the scope of this specified prompt, to determine the next agent.
    */
   boolean isOutOfScope( String userPrompt, IParasoftServiceContext context );
}
