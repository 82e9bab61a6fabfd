/*
 * Runs a documentation-focused agent whose routing decision and prompt building share state.
 * getFallbackAgent translates the user prompt, fetches matching pages from the provider and stores
 * them in _pages. getFormattedPrompt then attaches those stored pages, so it must run after the
 * routing check for the same prompt; otherwise it attaches the pages from the previous check, or
 * none before the first. Pages this instance has already sent are tracked by content hash and are
 * not attached again, and the outcome selects which client-property instruction template fills
 * $DOC_INSNS.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.ai.assistant.conversation.AIConversationTopic;
import com.ellelia.xtest.ai.assistant.conversation.IAIAgent;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DocumentationAgent extends AbstractAIAgent {
    private final IDocumentationProvider _docProvider;
    /**
     * Pages from the latest getFallbackAgent call; empty until the first call, then replaced on
     * each call.
     */
    private Map<String, String> _pages = Collections.emptyMap();
    /**
     * Content hash codes of every page attached so far; it drives both the out-of-scope check in
     * routing and the choice of instruction template.
     */
    private Set<Integer> _pagesSent = new TreeSet<>();

    public static final String DOCUMENTATION_AGENT = "documentationAgent";

    public DocumentationAgent( ProductInfo productInfo) {
        this( null, productInfo);
    }

    public DocumentationAgent( IDocumentationProvider docProvider, ProductInfo productInfo) {
        this( docProvider, AIConversationTopic.PromptSourceType.YAML, productInfo);
    }

    public DocumentationAgent(IDocumentationProvider docProvider, AIConversationTopic.PromptSourceType type, ProductInfo productInfo) {
        super(DOCUMENTATION_AGENT, null, type, productInfo);
        _docProvider = docProvider;
    }

    @Override
    public String getFallbackAgent( String userPrompt, IParasoftServiceContext context) {
        // Without a provider no documentation can be found, so routing goes straight to the
        // generic technical agent.
        if(_docProvider == null) {
            return GenericTechnicalAgent.GENERIC_TECHNICAL_AGENT;
        }
        String translatorPrompt = _docProvider.getTranslatedPrompt( getClientProperty( IAIAssistantConstants.TRANSLATION_KEY), userPrompt);
        // Stored for the following getFormattedPrompt call; whether it is empty decides the
        // routing below.
        _pages = _docProvider.getPages( translatorPrompt);

        // Stay if we have relevant documentation
        if( !_pages.isEmpty()) {
            return null;
        } else {
            // If we already sent docs and still there is no relevant docs, ask if it's out of scope
            if ( !_pagesSent.isEmpty() && !isOutOfScope( userPrompt, context)) {
                // It's not out of scope - stay in doc agent
                return null;
            }
            // It's out of scope or we didn't send docs even once
            return GenericTechnicalAgent.GENERIC_TECHNICAL_AGENT;
        }
    }

    @Override
    public String getFormattedPrompt( String userPrompt) {
        String agentFormattedPrompt = super.getFormattedPrompt(userPrompt);
        return attachDocumentation( agentFormattedPrompt);
    }

    private String attachDocumentation(String agentFormattedPrompt) {
        String docInsns = null;
        if(_docProvider != null) {
            StringBuilder sb = new StringBuilder();
            boolean includeLinks = _docProvider.includeDocLinks();
            String docPageUrlFormat = getClientProperty( IAIAssistantConstants.PAGE_URL_KEY);
            String docPageContentFormat = getClientProperty( IAIAssistantConstants.DOC_CONTENT_KEY);

            // Captured before the loop adds hashes, so it is true only when an earlier call
            // already attached pages.
            boolean hasSentDocs = !_pagesSent.isEmpty();

            _pages.forEach((fileName, page) -> {
                if(_pagesSent.add( page.hashCode())) {
                    if (includeLinks) {
                        String pageURL = _docProvider.getDocsPageURL( fileName);
                        // A null URL from the provider becomes an empty string, because
                        // String.replace rejects a null replacement.
                        sb.append( docPageUrlFormat.replace( IAIAssistantConstants.PAGE_URL_VARIABLE, pageURL != null ? pageURL : ""));
                        sb.append("\n");
                    }
                    sb.append( docPageContentFormat.replace( IAIAssistantConstants.PAGE_CONTENTS_VARIABLE, page));
                    sb.append("\n\n");
                }
            });

            // For example, if the last routing check found only pages that were already sent, the
            // builder stays empty and the NO_DOCS_KEY text is used; on a first call with no pages
            // the placeholder becomes empty.
            if(sb.length() == 0) {
                docInsns = hasSentDocs ? getClientProperty(IAIAssistantConstants.NO_DOCS_KEY) : "";
            } else {
                String docInsnsFormat = hasSentDocs ? getClientProperty( IAIAssistantConstants.DOCS_KEY) :
                    (includeLinks ? getClientProperty( IAIAssistantConstants.LINKS_KEY) : getClientProperty( IAIAssistantConstants.NO_LINKS_KEY));

                docInsns = docInsnsFormat.replace( IAIAssistantConstants.DOC_PAGES_VARIABLE, sb.toString());
            }
        }
        // docInsns stays null only without a provider, and then the placeholder is removed.
        return agentFormattedPrompt.replace( IAIAssistantConstants.DOC_INSTRUCTIONS_VARIABLE, docInsns != null ? docInsns : "");
    }

    @Override
    protected Class<? extends AbstractAIAgent> getResourceClass() {
        return DocumentationAgent.class;
    }

    @Override
    public IAIAgent.ExitPolicy getExitPolicy() {
        return IAIAgent.ExitPolicy.ALWAYS;
    }
}
