/*
 * Turns one line of native diff output into a Difference holding two line ranges and the change
 * letter. parseDiffLine(String) checks the whole line against DIFF_REGEXP, tries a, then d, then
 * c, and lets parseDiffLine(String, char) split it into four numbers. A line that misses the
 * pattern, or has a number too large for an int, yields null.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.scontrol.api.Difference;

/**
 *  Performs parsing of diff line in native diff format.
 */
public final class DiffParser {

  private static final String DIFF_REGEXP = "[0-9]+(,[0-9]+)?[a|d|c][0-9]+(,[0-9]+)?";
  
  /**
   * Do not instantiate.
   */
  private DiffParser() {}

  /**
   *  Parse a diff line.  If the line is not a diff line, return null;
   */
  public static Difference parseDiffLine(String sLine) {
    // sLine must not be null, since matches is called on it directly.
    if (!isDiffLine(sLine)) {
      return null;
    }
    int[] aRanges = null;
    char type = 'a';
    try {
      // The pattern makes every matching line start with a digit, so the change letter is never at
      // index 0 and the checks can require an index above 0.
      if (sLine.indexOf( 'a' ) > 0) {
        aRanges = parseDiffLine(sLine, 'a');
        type = 'a';
      } else if (sLine.indexOf('d') > 0) {
	aRanges = parseDiffLine(sLine, 'd');
        type = 'd';
      } else if (sLine.indexOf('c') > 0) {
	aRanges = parseDiffLine(sLine, 'c');
        type = 'c';
      } else {
        // Some unknown diff format..
        return null;
      }
      return new Difference(aRanges[0], aRanges[1], aRanges[2], aRanges[3], type);
    } catch (NumberFormatException exc) {
      // Some unknown diff format..
      Logger.getLogger().warn(exc);
      return null;
    }
  }

  /**
   * Splits at the first occurrence of type, which must be in sLine; a side without a comma repeats
   * its number, so 10a12,14 gives {10, 10, 12, 14}.
   */
  public static int[] parseDiffLine(String sLine, char type) {
    Logger.getLogger().debug("Parsing diff line: "+sLine);
    int[] ranges = new int[4];
    int index = sLine.indexOf(type);
    String sLeft = sLine.substring(0,index).trim();
    String sRight = sLine.substring(index+1).trim();
    index = sLeft.indexOf( ',');
    if (index > 0) {
      ranges[0] = Integer.parseInt(sLeft.substring(0,index));
      ranges[1] = Integer.parseInt(sLeft.substring(index+1));
    } else {
      ranges[0] = Integer.parseInt(sLeft);
      ranges[1] = ranges[0];
    }
    index = sRight.indexOf( ',');
    if (index > 0) {
      ranges[2] = Integer.parseInt(sRight.substring(0,index));
      ranges[3] = Integer.parseInt(sRight.substring(index+1));
    } else {
      ranges[2] = Integer.parseInt(sRight);
      ranges[3] = ranges[2];
    }
    return ranges;
  }

  private static boolean isDiffLine(String sLine) {
    return sLine.matches(DIFF_REGEXP);
  }
}
