package com.ellelia.selenic.util;

/**
 * Utility class for manipulating CSS strings and CSS identifiers.
 *
 */
public final class CSSUtil {
    /**
     * CSS escape sequence format.
     */
    private static final String ESCAPE_UNICODE_SEQUENCE = "\\%04x ";

    private CSSUtil() {
    }

    /**
     * Wraps value in single quotes; value must not be null. Control characters become a four-digit
     * hex escape plus a space, so tab gives "\0009 ". The space ends the escape so that a
     * following hex digit is not absorbed into it.
     */
    public static String quoteCSSString(String value) {
        StringBuilder builder = new StringBuilder(2 * value.length());
        builder.append('\'');

        // Iterates by code point so that surrogate pairs are copied whole rather than split.
        for (int codePoint = 0, i = 0; i < value.length(); i += Character.charCount(codePoint)) {
            codePoint = value.codePointAt(i);
            // A single quote or backslash gets a backslash so it cannot end the string or start an
            // escape.
            if (codePoint == 0x27 || codePoint == 0x5C) {
                builder.append('\\');
                builder.append(Character.toChars(codePoint));
            } else if (codePoint < 0x20 || codePoint == 0x7f) {
                // escape control character
                builder.append(String.format(ESCAPE_UNICODE_SEQUENCE, codePoint));
            } else {
                builder.append(Character.toChars(codePoint));
            }
        }
        builder.append('\'');

        return builder.toString();
    }

    /**
     * Escape all special ASCII chars in CSS Identifiers.
     * @param value string to be escaped
     * @return CSS escaped string
     */
    public static String escapeIdentifierSpecialChars(String value) {
        // value must be non-empty, since codePointAt(0) throws on "".
        StringBuilder builder = new StringBuilder(2 * value.length());
        int i = 0;
        int codePoint = value.codePointAt(i);
        // A leading digit is hex-escaped, so "1a" gives "\0031 a".
        if (isNumber(codePoint)) {
            i += Character.charCount(codePoint);
            // escape first character if number
            builder.append(String.format(ESCAPE_UNICODE_SEQUENCE, codePoint));
        } else if (codePoint == '-' && value.length() > 1) {
            i += Character.charCount(codePoint);
            // escape first two characters if first is hyphen and second is number or hyphen
            int codePoint2 = value.codePointAt(i);
            // "-1" gives "\-1" and "--x" gives "\--x". A lone "-" and "-a" pass through unchanged.
            if (codePoint2 == '-' || isNumber(codePoint2)) {
                builder.append('\\');
            }
            builder.append(Character.toChars(codePoint));
        }

        for (; i < value.length(); i += Character.charCount(codePoint)) {
            codePoint = value.codePointAt(i);
            // Backslash-escapes ASCII punctuation except '-' and '_'. Letters, digits and
            // non-ASCII characters pass through as they are.
            if ((codePoint > 0x20 && codePoint < 0x30 && codePoint != 0x2D) || (codePoint > 0x39 && codePoint < 0x41)
                    || (codePoint > 0x5A && codePoint < 0x61 && codePoint != 0x5F) || codePoint > 0x7A && codePoint < 0x7F) {
                builder.append('\\');
            } else if (codePoint < 0x21 || codePoint == 0x7F) {
                // escape control character or space
                builder.append(String.format(ESCAPE_UNICODE_SEQUENCE, codePoint));
                // Skips the raw append, because the hex escape already holds the character.
                continue;
            }
            builder.append(Character.toChars(codePoint));
        }
        return builder.toString();
    }

    public static boolean startsWithNumber(String identifier) {
        // identifier must be non-empty.
        return isNumber(identifier.codePointAt(0));
    }

    private static boolean isNumber(int c) {
        return c > 0x2F && c < 0x3A;
    }
}
