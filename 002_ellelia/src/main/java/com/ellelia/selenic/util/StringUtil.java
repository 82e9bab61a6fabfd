package com.ellelia.selenic.util;

/**
 * String helpers shared by the analyzer.
 */
public final class StringUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtil() {
    }

    /**
     * True for a string with at least one character, whitespace included.
     */
    public static boolean hasContent(String str) {
        // Unlike isEmptyStringTrimmed, " " counts as content here.
        return str != null && !str.isEmpty();
    }

    /**
     * True for null, the empty string and a string of whitespace only.
     */
    public static boolean isEmptyStringTrimmed(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * True for null, the empty string and a string whose characters are all whitespace.
     */
    public static boolean isWhitespace(String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String getNotNullString(String str) {
        return str != null ? str : "";
    }

    /**
     * Lower-case hexadecimal form of the bytes, two digits per byte.
     */
    public static String getHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask undoes sign extension. Byte 0xab is -85, its shift gives -6, and -6 & 0xf
            // is 10, so the output is "ab".
            sb.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
        }
        return sb.toString();
    }
}
