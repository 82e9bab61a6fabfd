/*
 * Supplies the default assistant configuration: a documents folder taken from an environment
 * variable, a fixed product info and a fixed pair of documentation test query strings. The product
 * info and queries are static and shared by every instance, while the folder is read anew on each
 * call.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.ai.assistant.documents.DocumentationTestQueries;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.text.UString;

import java.io.File;

public class DefaultAIAssistantConfiguration extends AbstractAIAssistantConfiguration {

    @Override
    protected File getDocumentsLocation() {
        String path = System.getenv( "AI_ASSISTANT_DOCS_LOCATION");
        Logger.getLogger().debug("AI_ASSISTANT_DOCS_LOCATION: " + path);
        // Any value rejected by UString.isNonEmptyTrimmed yields null instead of a File.
        if (UString.isNonEmptyTrimmed( path)) {
            return new File(path);
        }
        return null;
    }

    @Override
    protected ProductInfo getProductInfo() {
        return _PRODUCT_INFO;
    }
    private static final ProductInfo _PRODUCT_INFO = new ProductInfo(ParasoftConstants.XTEST_TOOL_NAME);

    @Override
    protected DocumentationTestQueries getDocumentationTestQueries() {
        return _TEST_QUERIES;
    }
    private static final DocumentationTestQueries _TEST_QUERIES = new DocumentationTestQueries( "What is xtest?", "Is suger bad for you?");
}
