package com.ellelia.jtest.controller.internal.filters;

import com.google.common.io.Files;
import com.ellelia.jtest.common.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Helper methods for initializing matchers with patterns.
 */
class Matchers {

	/**
	 * Initializes given matcher with given patterns, reading patterns from pattern files where given
	 * @param asPatterns
	 * @param matcher
	 */
	static void initMatcher(String[] asPatterns, IMatcher matcher) {
		// Entries with the pattern file extension are expanded into their lines; every other entry
		// becomes a single pattern.
		for (String sPattern : asPatterns) {

			/**
			 * If it's a file
			 */
			if (isFileWithPatterns(sPattern)) {
				/**
				 * Read all patterns and add them to the matcher
				 */
				addPatterns(readLines(new File(sPattern)), matcher);
			} else /**
					 * Process the pattern
					 */ {
				addPattern(sPattern, matcher);
			}
		}
	}

	private static void addPattern(String sPattern, IMatcher matcher) {
		if (sPattern.endsWith("/")) { //$NON-NLS-1$
			matcher.addPattern(sPattern + "**"); //$NON-NLS-1$
		} else {
			matcher.addPattern(sPattern);
		}
	}

	private static void addPatterns(List<String> patterns, IMatcher matcher) {
		for (String sPattern : patterns) {
			addPattern(sPattern, matcher);
		}
	}

	/**
	 * Decided by file extension alone, compared case-insensitively; the file itself is not checked
	 * for existence here.
	 */
	static boolean isFileWithPatterns(String sPattern) {
		return FileUtil.LST.equalsIgnoreCase(FileUtil.getExtension(sPattern));
	}

	/**
	 * Reads all lines from given file
	 * @param fileToReadLinesFrom
	 * @return list of the lines
	 */
	public static List<String> readLines(File fileToReadLinesFrom) {
		// A missing path or a directory is logged and yields an empty list rather than an
		// exception.
		if (fileToReadLinesFrom.exists() && fileToReadLinesFrom.isFile()) {

			List<String> lines;
			try {
				// Uses the platform default charset, so non-ASCII patterns may read differently on
				// different machines.
				lines = Files.readLines(fileToReadLinesFrom, Charset.defaultCharset());
			} catch (IOException e) {
				Logger.getLogger().error("Failed to read lines from file: " + //$NON-NLS-1$
						fileToReadLinesFrom.getAbsolutePath() + ", skipping whole content..."); //$NON-NLS-1$
				// On a read error the whole file is skipped, never a partial list.
				return Collections.emptyList();
			}

			List<String> patterns = new ArrayList<String>(lines.size());
			for (String sLine : lines) {
				patterns.add(sLine);
			}
			return patterns;
		} else {
			Logger.getLogger().error("File not exists: " + //$NON-NLS-1$
					fileToReadLinesFrom.getAbsolutePath() + ", skipping..."); //$NON-NLS-1$
			return Collections.emptyList();
		}
	}
}
