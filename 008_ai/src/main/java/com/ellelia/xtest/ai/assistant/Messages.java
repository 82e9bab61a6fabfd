/*
 * Holds localized message texts as public static fields, passed to NLS.initMessages once when the
 * class is initialized; the private constructor prevents instances.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
    public static String OPENAI_ERROR_CONSTRUCTING_INDEX_EMPTY_MODEL;
    public static String ASSISTANT_DOC_QUERIES_NOT_SUPPORTED;
    public static String ASSISTANT_DOC_QUERIES_NOT_SUPPORTED_VSTUDIO;
    public static String INCOMPLETE_CONFIGURATION;
    public static String INCOMPLETE_AZURE_CONFIGURATION;

    static {
        NLS.initMessages( Messages.class);
    }

    private Messages() {
        // no instance
    }
}
