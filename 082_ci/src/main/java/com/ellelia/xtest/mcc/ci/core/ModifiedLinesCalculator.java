package com.ellelia.xtest.mcc.ci.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import name.fraser.neil.plaintext.LineDiff;
import name.fraser.neil.plaintext.diff_match_patch;

/**
 * Finds target lines that are new or changed by diffing sequences of per-line hashes rather than
 * source text. Both lists must be sorted by line number.
 */
final class ModifiedLinesCalculator {

	private static final String LINE_SEPARATOR = "\n";

	static List<Line> findModifiedLines(List<Line> baselineLines, List<Line> targetLines) {
		String baselineText = buildTextForDiff(baselineLines);
		String targetText = buildTextForDiff(targetLines);

		LinkedList<diff_match_patch.Diff> diffs = LineDiff.diffLines(baselineText, targetText);

		// Index into targetLines; only EQUAL and INSERT diffs advance it, since DELETE text exists
		// only in the baseline.
		int currentTargetIndex = 0;
		List<Line> modifiedLines = new ArrayList<Line>();

		for (diff_match_patch.Diff diff : diffs) {

			if (diff.operation != diff_match_patch.Operation.EQUAL && diff.operation != diff_match_patch.Operation.INSERT) {
				continue;
			}

			// the number of lines in the diff entry
			int lineCountInDiff = diff.text.split(LINE_SEPARATOR).length;

			if (diff.operation == diff_match_patch.Operation.EQUAL) {
				currentTargetIndex += lineCountInDiff;
			} else if (diff.operation == diff_match_patch.Operation.INSERT) {
				for (int i = 0; i < lineCountInDiff; i++) {
					modifiedLines.add(targetLines.get(currentTargetIndex));
					currentTargetIndex++;
				}
			}

		}

		return modifiedLines;
	}

	/**
	 * Builds a string for diffing, where each line contains the hash for the
	 * corresponding item in lines.
	 */
	private static String buildTextForDiff(List<Line> lines) {
		List<String> hashes = new ArrayList<String>(lines.size());

		for (Line line : lines) {
			hashes.add(String.valueOf(line.hash));
		}

		// be sure to add an extra newline so last line isn't ignored
		hashes.add("");

		return join(LINE_SEPARATOR, hashes);
	}

	private static String join(CharSequence delimiter, Iterable<? extends CharSequence> elements) {
		// behaves like java.lang.String.join
		StringBuilder b = new StringBuilder();
		int elementIndex = 0;

		for (CharSequence element : elements) {
			if (elementIndex > 0) {
				b.append(delimiter);
			}
			b.append(element);
			elementIndex++;
		}

		return b.toString();
	}

}
