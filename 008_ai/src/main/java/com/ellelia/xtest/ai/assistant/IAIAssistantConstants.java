/*
 * Collects shared strings for prompt assembly: the *_KEY values name client properties holding
 * templates, and the $-prefixed values are placeholders that the agents swap out with
 * String.replace.
 */
package com.ellelia.xtest.ai.assistant;

public interface IAIAssistantConstants {
    String DOC_CONTENT_KEY = "prompt.format.doc.page.content";
    String NO_DOCS_KEY = "prompt.format.no.docs";
    String DOCS_KEY = "prompt.format.docs";
    /**
     * Selects the template for the first batch of pages when links are included; NO_LINKS_KEY
     * covers the same case without links.
     */
    String LINKS_KEY = "prompt.format.initial.docs";
    String NO_LINKS_KEY = "prompt.format.initial.docs.no.links";
    String PAGE_URL_KEY = "prompt.format.doc.page.url";
    String TRANSLATION_KEY = "prompt.format.translator";

    String PAGE_CONTENTS_VARIABLE = "$PAGE_CONTENTS";
    String DOC_PAGES_VARIABLE = "$DOC_PAGES";
    String DOC_INSTRUCTIONS_VARIABLE = "$DOC_INSNS";
    String PAGE_URL_VARIABLE = "$PAGE_URL";
    String PROMPT_VARIABLE = "$PROMPT";

    String DOCS_BASE_URL = "https://docs.vendor.example"; //$NON-NLS-1$
    String DOCS_PAGE_URL_MAPPINGS = "docsPageUrl.mappings"; //$NON-NLS-1$

    String AI_STATE_LOCATION = "com.ellelia.xtest.ai";
    String AI_DOCS_CACHE_FILE = "embeddings.dat";
}
