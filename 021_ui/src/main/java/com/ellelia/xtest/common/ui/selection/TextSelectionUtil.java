package com.ellelia.xtest.common.ui.selection;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.text.UString;

public final class TextSelectionUtil {

  private TextSelectionUtil() {
  }

  /**
   * Calculates range of offsets for whole line that contains previous selection
   * @param source
   * @param selectionOffset
   * @return range start and end for selected line
   */
  public static Pair<Integer, Integer> getOffsetRangeForSelectedLine(String source, int selectionOffset) {
    String leftSourcePart = source.substring(0, selectionOffset);
    int startOffset = leftSourcePart.lastIndexOf('\n');
    int endOffset = source.indexOf('\n', selectionOffset);
    return new Pair(startOffset, endOffset);
  }

  /**
   * Finds the lineNumber-th line separator and returns the newline bounds of the line after it; if
   * none is found, offset becomes 0 and the first line is used.
   */
  public static Pair<Integer, Integer> getOffsetRangeForNextSelectedLine(String source, int lineNumber) {
    int offset = ordinalIndexOf(source, UString.getLineSeparator(), lineNumber) + 1;
    String leftSourcePart = source.substring(0, offset);
    int startOffset = leftSourcePart.lastIndexOf('\n');
    int endOffset = source.indexOf('\n', offset);
    return new Pair(startOffset, endOffset);
  }

  /**
   *
   * @param str
   * string to be searched
   * @param substr
   * string to search for
   * @param n
   * occurance of substring that will be searched for
   * @return the n-th occurance of substring
   */
  public static int ordinalIndexOf(String str, String substr, int n) {
    int pos = str.indexOf(substr);
    while (--n > 0 && pos != -1)
      pos = str.indexOf(substr, pos + 1);
    return pos;
  }

}
