package com.ellelia.selenic.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Conversions between Selenium locator strategy names ("css selector", "link text", ...) and the
 * names used by the Selenium annotations, and a check for generated ids.
 */
public final class LocatorUtil {

    private static final String NL_CSS_SELECTOR = "css selector"; //$NON-NLS-1$
    private static final String NL_CSS = "css"; //$NON-NLS-1$

    private static final Pattern UUID_PATTERN =
        Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"); //$NON-NLS-1$

    private LocatorUtil() {
    }

    /**
     * True when the value is a UUID, or contains one, such as an id generated for each page load.
     */
    public static boolean isUUID(String value) {
        // Uses find rather than matches, so an id with a UUID inside, such as "row-" followed by a
        // UUID, also counts.
        return value != null && UUID_PATTERN.matcher(value).find();
    }

    /**
     * The FindBy attribute for a strategy: "link text" gives "linkText", "css selector" gives
     * "css".
     */
    public static String convertToMethodName(String using) {
        // Handled first because camel-casing would give "cssSelector", not "css".
        if (NL_CSS_SELECTOR.equalsIgnoreCase(using)) {
            return NL_CSS;
        }
        StringBuilder sb = new StringBuilder();
        // Splits on runs of whitespace, and the first word stays all lower case. using must not be
        // null.
        String[] words = using.trim().split("\\s+"); //$NON-NLS-1$
        for (int i = 0; i < words.length; i++) {
            // Locale.ENGLISH keeps case mapping the same under every default locale, for example
            // Turkish.
            String word = words[i].toLowerCase(Locale.ENGLISH);
            if (i > 0 && !word.isEmpty()) {
                word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            }
            sb.append(word);
        }
        return sb.toString();
    }

    /**
     * The How constant for a strategy: "link text" gives "LINK_TEXT", "css selector" gives "CSS".
     */
    public static String convertToEnumName(String using) {
        if (NL_CSS_SELECTOR.equalsIgnoreCase(using)) {
            return NL_CSS.toUpperCase(Locale.ENGLISH);
        }
        // Each run of whitespace becomes one underscore: " link  text " gives "LINK_TEXT".
        return using.trim().replaceAll("\\s+", "_").toUpperCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
