/*
 * Stands in for the diff-match-patch library under its original package name (name.fraser.neil.plaintext).
 * Maven Central serves the same library as org.bitbucket.cowwoc:diff-match-patch under another package name;
 * this adapter hands the work on to it and offers only the members that the callers use.
 */
package name.fraser.neil.plaintext;

import java.util.LinkedList;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

public class diff_match_patch {

    /** The kind of one diff entry. */
    public enum Operation {
        DELETE, INSERT, EQUAL
    }

    /** One diff entry: an operation and the text it applies to. */
    public static class Diff {
        public Operation operation;
        public String text;

        /**
         * This stub's Diff has no equals or hashCode, unlike the library's, so two diffs compare
         * by identity.
         */
        public Diff(Operation operation, String text) {
            this.operation = operation;
            this.text = text;
        }

        @Override
        public String toString() {
            return "Diff(" + operation + ",\"" + text + "\")";
        }
    }

    private final DiffMatchPatch _delegate = new DiffMatchPatch();

    /**
     * Finds the differences between two texts.
     *
     * @param checklines true to run a quicker line-level diff first (the result may then be less than minimal)
     */
    public LinkedList<Diff> diff_main(String text1, String text2, boolean checklines) {
        LinkedList<Diff> diffs = new LinkedList<Diff>();
        for (DiffMatchPatch.Diff diff : _delegate.diffMain(text1, text2, checklines)) {
            diffs.add(new Diff(Operation.valueOf(diff.operation.name()), diff.text));
        }
        return diffs;
    }

}
