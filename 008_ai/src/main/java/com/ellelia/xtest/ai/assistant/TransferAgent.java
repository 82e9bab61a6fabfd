/*
 * Configures an agent whose initial function is do_agent_transfer, which requests structured
 * output and asks for that same function to be removed from history. Before building its prompt it
 * calls the provider's getPages with an empty query and discards the result, so only what that
 * call does inside the provider has any effect.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.ai.assistant.conversation.AIConversationTopic;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationProvider;

public class TransferAgent extends AbstractAIAgent {
    private static final String DO_AGENT_TRANSFER = "do_agent_transfer";
    private IDocumentationProvider _docProvider;

    public static final String TRANSFER_AGENT = "transferAgent";

    public TransferAgent(IDocumentationProvider documentationProvider, ProductInfo productInfo) {
        super(TRANSFER_AGENT, null, AIConversationTopic.PromptSourceType.YAML, productInfo);
        _docProvider = documentationProvider;
    }

    @Override
    public String getFormattedPrompt(String userPrompt) {
        if( _docProvider != null) {
            _docProvider.getPages( "");
        }
        return super.getFormattedPrompt(userPrompt);
    }

    @Override
    public String getInitialFunction() {
        return DO_AGENT_TRANSFER;
    }

    @Override
    public boolean useStructuredOutput() {
        return true;
    }

    @Override
    public boolean shouldRemoveFromHistory( String function) {
        // Only the exact do_agent_transfer name matches; every other function stays in history.
        return DO_AGENT_TRANSFER.equals(function);
    }

    @Override
    protected Class<? extends AbstractAIAgent> getResourceClass() {
        return TransferAgent.class;
    }
}
