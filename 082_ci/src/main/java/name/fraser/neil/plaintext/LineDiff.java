package name.fraser.neil.plaintext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Line-mode diff: compares two texts line by line, so every diff entry holds whole lines (each with
 * its line end). Each distinct line is given one character, the character strings are diffed, and
 * the characters are turned back into their lines.
 */
public final class LineDiff {

    private LineDiff() {
    }

    /**
     * Both texts share lines and lineToIndex, so a line found in both gets the same character in
     * chars1 and chars2, and the diff sees it as equal.
     */
    public static LinkedList<diff_match_patch.Diff> diffLines(String text1, String text2) {
        List<String> lines = new ArrayList<String>();
        Map<String, Integer> lineToIndex = new HashMap<String, Integer>();
        String chars1 = linesToChars(text1, lines, lineToIndex);
        String chars2 = linesToChars(text2, lines, lineToIndex);

        // The last argument turns off the line-level speedup, since each character already stands
        // for a whole line.
        LinkedList<diff_match_patch.Diff> diffs = new diff_match_patch().diff_main(chars1, chars2, false);

        for (diff_match_patch.Diff diff : diffs) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < diff.text.length(); i++) {
                // Each character is an index into lines. For example, "a\nb\na\n" gives the
                // characters 0, 1, 0 and the lines ["a\n", "b\n"].
                text.append(lines.get(diff.text.charAt(i)));
            }
            diff.text = text.toString();
        }
        return diffs;
    }

    /**
     * Gives one character per line of text; a line seen before (in either text) gets the same
     * character. The last line counts even without a line end.
     */
    private static String linesToChars(String text, List<String> lines, Map<String, Integer> lineToIndex) {
        StringBuilder chars = new StringBuilder();
        int lineStart = 0;
        // An empty text gives an empty string.
        while (lineStart < text.length()) {
            int lineEnd = text.indexOf('\n', lineStart);
            if (lineEnd == -1) {
                lineEnd = text.length() - 1;
            }
            // The line keeps its '\n', so a last line "a" without one differs from "a\n".
            String line = text.substring(lineStart, lineEnd + 1);
            Integer index = lineToIndex.get(line);
            if (index == null) {
                index = lines.size();
                lines.add(line);
                lineToIndex.put(line, index);
            }
            chars.append((char) index.intValue());
            lineStart = lineEnd + 1;
        }
        return chars.toString();
    }

}
