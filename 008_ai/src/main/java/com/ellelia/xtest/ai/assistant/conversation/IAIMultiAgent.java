package com.ellelia.xtest.ai.assistant.conversation;

import com.ellelia.xtest.common.api.ai.AINoResultException;
import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collection;
import java.util.List;

/**
 * Prompts that switch between agents; Conversation reports the current agent to the worker before
 * each request.
 */
public interface IAIMultiAgent extends IConversationPrompts {

   public String getCurrentAgent();

   /**
    * Transfer to next Agent, if true is returned, re-inference will continue this time, otherwise inference will no
    * longer continue.
    */
   public boolean doTransfer( List<String> roles ) throws AINoResultException;

   public Collection<String> getDisabledAgents();

   public Collection<String> getRequiredAgents();

   public String getInitAgent();

   /**
    * Returns the fallback Agent if the next Agent determined exceeds the scope of the current prompt.
    */
   public String getFallbackAgent( String userPrompt, IParasoftServiceContext context );

   /**
    * Force reset when each call finishes.
    */
   public void forceResetWhenCallFinish();
}
