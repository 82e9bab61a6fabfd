package com.ellelia.selenic.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds what a set of recorded values has in common, as string matches that all of them satisfy.
 */
public final class StringMatchUtil {

    private StringMatchUtil() {
    }

    /**
     * A single value gives one exact match. Several values give, in this order, the common prefix
     * (starts-with), the common suffix (ends-with) and up to maxNumberOfContains other common
     * substrings (contains), each at least minLength and at most maxLength characters long. The
     * list is empty when the values share nothing long enough.
     */
    public static List<StringMatch> getCommonSubstrings(Collection<String> values, int minLength, int maxLength,
            int maxNumberOfContains) {
        List<StringMatch> ret = new ArrayList<>();
        if (values.isEmpty()) {
            return ret;
        }
        if (values.size() == 1) {
            // A single value is returned whole, with minLength and maxLength not applied.
            ret.add(new StringMatch(values.iterator().next(), StringMatch.MatchType.EXACT));
            return ret;
        }
        // Every common substring fits in the shortest value, so all candidates come from it. On a
        // tie, the first shortest value wins.
        String shortest = null;
        for (String value : values) {
            if (shortest == null || value.length() < shortest.length()) {
                shortest = value;
            }
        }

        String prefix = shortest;
        String suffix = shortest;
        for (String value : values) {
            // Prefix and suffix only shrink as values are folded in. "btn-ok" and "btn-cancel"
            // leave prefix "btn-" and an empty suffix.
            prefix = prefix.substring(0, commonPrefixLength(prefix, value));
            suffix = suffix.substring(suffix.length() - commonSuffixLength(suffix, value));
        }
        List<String> found = new ArrayList<>();
        if (prefix.length() >= minLength) {
            // A prefix that is too long keeps its start, so it is still a prefix of every value.
            prefix = prefix.length() > maxLength ? prefix.substring(0, maxLength) : prefix;
            ret.add(new StringMatch(prefix, StringMatch.MatchType.STARTS_WITH));
            found.add(prefix);
        }
        if (suffix.length() >= minLength) {
            // A suffix that is too long keeps its end, so it is still a suffix of every value.
            suffix = suffix.length() > maxLength ? suffix.substring(suffix.length() - maxLength) : suffix;
            ret.add(new StringMatch(suffix, StringMatch.MatchType.ENDS_WITH));
            found.add(suffix);
        }

        // Longest first; a substring of one already found adds nothing new.
        int contains = 0;
        // Stops once maxNumberOfContains matches are found. Zero finds none.
        for (int length = Math.min(shortest.length(), maxLength); length >= minLength && contains < maxNumberOfContains; length--) {
            for (int start = 0; start + length <= shortest.length() && contains < maxNumberOfContains; start++) {
                String candidate = shortest.substring(start, start + length);
                // A candidate equal to the prefix or suffix is also skipped, since a string
                // contains itself.
                if (isPartOfAny(candidate, found) || !isInAll(candidate, values)) {
                    continue;
                }
                ret.add(new StringMatch(candidate, StringMatch.MatchType.CONTAINS));
                found.add(candidate);
                contains++;
            }
        }
        return ret;
    }

    private static int commonPrefixLength(String a, String b) {
        int i = 0;
        // Stops at the end of the shorter string.
        while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        return i;
    }

    private static int commonSuffixLength(String a, String b) {
        int i = 0;
        // Compares from the ends backwards and stops at the start of the shorter string.
        while (i < a.length() && i < b.length() && a.charAt(a.length() - 1 - i) == b.charAt(b.length() - 1 - i)) {
            i++;
        }
        return i;
    }

    private static boolean isPartOfAny(String candidate, List<String> found) {
        for (String f : found) {
            if (f.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInAll(String candidate, Collection<String> values) {
        for (String value : values) {
            if (!value.contains(candidate)) {
                return false;
            }
        }
        return true;
    }
}
