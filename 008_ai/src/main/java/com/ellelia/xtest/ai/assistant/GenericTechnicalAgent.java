/*
 * Defines an agent with no documentation handling: it fixes its name, defaults the prompt source
 * to YAML, returns its own class from getResourceClass and reports the ALWAYS exit policy.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.ai.assistant.conversation.AIConversationTopic;
import com.ellelia.xtest.ai.assistant.conversation.IAIAgent;

public class GenericTechnicalAgent extends AbstractAIAgent {
    public static final String GENERIC_TECHNICAL_AGENT = "genericTechnicalAgent";

    public GenericTechnicalAgent( ProductInfo productInfo) {
        this(AIConversationTopic.PromptSourceType.YAML, productInfo);
    }

    public GenericTechnicalAgent( AIConversationTopic.PromptSourceType type, ProductInfo productInfo) {
        super(GENERIC_TECHNICAL_AGENT, null, type, productInfo);
    }

    @Override
    protected Class<? extends AbstractAIAgent> getResourceClass() {
        return GenericTechnicalAgent.class;
    }

    @Override
    public IAIAgent.ExitPolicy getExitPolicy() {
        return IAIAgent.ExitPolicy.ALWAYS;
    }
}
