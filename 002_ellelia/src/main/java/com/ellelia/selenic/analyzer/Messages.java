package com.ellelia.selenic.analyzer;

import com.ellelia.selenic.logger.ULogger;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The analyzer's user-facing texts, from com/ellelia/selenic/analyzer/messages.properties.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.ellelia.selenic.analyzer.messages";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * A missing key is logged and comes back as "!key!".
     */
    public static String get(final String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            ULogger.logThrowable(Logger.getLogger(), "Failed to load key", key, e);
            return '!' + key + '!';
        }
    }

}
