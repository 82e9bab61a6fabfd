/*
 * Base for conversation agents: the topic name is the agent name, nested under a parent with a
 * slash, and the scope check sends the user prompt to the topic's outOfScope side conversation and
 * reads the reply as a boolean.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.ai.assistant.conversation.AIConversationTopic;
import com.ellelia.xtest.ai.assistant.conversation.IAIAgent;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public abstract class AbstractAIAgent extends AIConversationTopic implements IAIAgent{

  private final String _agentName;

  public AbstractAIAgent( String agentName, String parent, PromptSourceType type, ProductInfo productInfo){
    // With parent "docs" and agent "search" the topic is "docs/search"; a null parent leaves just
    // "search".
    super(parent != null? parent + "/" + agentName :agentName, type, productInfo);
    _agentName = agentName;
  }
  @Override
  public String getAgentName() {
    return _agentName;
  }

  
  @Override
  public boolean isOutOfScope(String userPrompt, IParasoftServiceContext context) {
    try {
      String outOfScope = AIAssistantUtil.query(_topic + ".outOfScope", userPrompt, context, PromptSourceType.YAML, getResourceClass(), _productInfo);
      // Only "true", in any case and after trimming, marks the prompt out of scope; any other
      // reply keeps it in scope.
      return Boolean.parseBoolean(outOfScope.trim() );
    } catch (AIException e) {
      // treat the prompt as in scope so that the request is still attempted
      return false;
    }
  }
  
  @Override
  public ExitPolicy getExitPolicy() {
    return ExitPolicy.NEVER;
  }

}
