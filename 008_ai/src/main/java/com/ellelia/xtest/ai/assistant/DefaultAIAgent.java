/*
 * Builds a prompt by taking the base agent's formatted template and filling its $DOC_INSNS
 * placeholder with documentation text. When a documentation provider is set, the user prompt is
 * first rewritten through the provider's translation call. The provider then returns matching
 * pages, and each page this instance has not sent before is wrapped in client-property templates.
 * A per-instance set of page hash codes carries state across calls, so later turns add only new
 * pages and pick different instruction templates. Without a provider the placeholder is simply
 * removed.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.ai.assistant.conversation.AIConversationTopic;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationProvider;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DefaultAIAgent extends AbstractAIAgent {
    public static final String DEFAULT_AGENT = "defaultAgent";

    private final IDocumentationProvider _docProvider;
    /**
     * Hash codes of page contents already attached by this instance; the set only grows, so a page
     * whose content hash is already here is not sent again.
     */
    private Set<Integer> _pagesSent = new TreeSet<>();

    /**
     * The casts select the chain with no provider, YAML prompt source and no product info.
     */
    public DefaultAIAgent(String agentName) {
        this(agentName, (IDocumentationProvider)null, (ProductInfo)null);
    }

    public DefaultAIAgent(String agentName, ProductInfo productInfo) {
        this( agentName, null, productInfo);
    }

    public DefaultAIAgent(String agentName, IDocumentationProvider docProvider) {
        this( agentName, docProvider, AIConversationTopic.PromptSourceType.YAML, null);
    }

    public DefaultAIAgent(String agentName, IDocumentationProvider docProvider, ProductInfo productInfo) {
        this( agentName, docProvider, AIConversationTopic.PromptSourceType.YAML, productInfo);
    }

    public DefaultAIAgent(String agentName, IDocumentationProvider docProvider, AIConversationTopic.PromptSourceType type) {
        super(agentName, null, type, null);
        _docProvider = docProvider;
    }

    public DefaultAIAgent(String agentName, IDocumentationProvider docProvider, AIConversationTopic.PromptSourceType type, ProductInfo productInfo) {
        super(agentName, null, type, productInfo);
        _docProvider = docProvider;
    }

    @Override
    public String getFormattedPrompt(String userPrompt) {
        String agentFormattedPrompt = super.getFormattedPrompt(userPrompt);
        return attachDocumentation( agentFormattedPrompt, userPrompt);
    }

    /**
     * Passes the translator template stored under TRANSLATION_KEY and the user prompt to the
     * provider; with no provider the prompt comes back unchanged.
     */
    private String getTranslatedPrompt(String userPrompt) {
        if(_docProvider != null) {
            String translatorPrompt = getClientProperty(IAIAssistantConstants.TRANSLATION_KEY);
            return _docProvider.getTranslatedPrompt(translatorPrompt, userPrompt);
        }
        return userPrompt;
    }

    private String attachDocumentation(String agentFormattedPrompt, String userPrompt) {
        String docInsns = null;
        if(_docProvider != null) {
            StringBuilder sb = new StringBuilder();
            boolean includeLinks = _docProvider.includeDocLinks();
            String docPageUrlFormat = getClientProperty( IAIAssistantConstants.PAGE_URL_KEY);
            String docPageContentFormat = getClientProperty( IAIAssistantConstants.DOC_CONTENT_KEY);

            Map<String, String> pages = _docProvider.getPages( getTranslatedPrompt( userPrompt));
            // Read before the loop adds to the set, so it reflects only earlier calls; e.g. on the
            // first call with pages A and B it is false and the LINKS_KEY or NO_LINKS_KEY template
            // is chosen, while a later call adding page C uses DOCS_KEY.
            boolean hasSentDocs = !_pagesSent.isEmpty();

            pages.forEach( (fileName, page) -> {
                if(_pagesSent.add( page.hashCode())) {
                    if (includeLinks) {
                        sb.append( docPageUrlFormat.replace( IAIAssistantConstants.PAGE_URL_VARIABLE, _docProvider.getDocsPageURL( fileName)));
                        sb.append("\n");
                    }
                    sb.append( docPageContentFormat.replace( IAIAssistantConstants.PAGE_CONTENTS_VARIABLE, page));
                    sb.append("\n\n");
                }
            });

            // Nothing new was appended: on a first call with no pages the result is an empty
            // string, but if pages were sent before, e.g. the provider returns only already-sent
            // page A, the NO_DOCS_KEY text is used.
            if(sb.length() == 0) {
                docInsns = hasSentDocs ? getClientProperty( IAIAssistantConstants.NO_DOCS_KEY) : "";
            } else {
                String docInsnsFormat = hasSentDocs ? getClientProperty( IAIAssistantConstants.DOCS_KEY) :
                    (includeLinks ? getClientProperty( IAIAssistantConstants.LINKS_KEY) : getClientProperty( IAIAssistantConstants.NO_LINKS_KEY));

                docInsns = docInsnsFormat.replace( IAIAssistantConstants.DOC_PAGES_VARIABLE, sb.toString());
            }
        }
        // docInsns stays null only when there is no provider, and then the placeholder is replaced
        // by an empty string.
        return agentFormattedPrompt.replace( IAIAssistantConstants.DOC_INSTRUCTIONS_VARIABLE, docInsns != null ? docInsns : "");
    }

    @Override
    protected Class<? extends AbstractAIAgent> getResourceClass() {
        return DefaultAIAgent.class;
    }
}
