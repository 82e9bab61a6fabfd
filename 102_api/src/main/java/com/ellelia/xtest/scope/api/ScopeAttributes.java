package com.ellelia.xtest.scope.api;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;

import java.util.BitSet;

/**
 * Keeps scope results as string attributes on an IAttributedTestableInput. Plain inputs always
 * read as accepted, whole file, line count -1.
 */
public final class ScopeAttributes {

  public static final String  REJECTED_BY_ATTR      = "rejBy"; //$NON-NLS-1$
  public static final String  TOTAL_LINES_ATTR      = "totLns"; //$NON-NLS-1$
  public static final String  LINES_TO_CHECK_ATTR   = "lnsToCheck"; //$NON-NLS-1$
  
  private ScopeAttributes() {
  }
  /**
   * Checks if result is accepted.
   * Accepted means, that the input was not rejected by any filter.
   * @return {@code true} - if no rejecting filter is set;
   *         {@code false} - if the input was rejected.
   */
  public static boolean isAccepted(ITestableInput input) {
    // A partially rejected input still counts as accepted; only REJECTED_BY_ATTR decides.
    return getRejectedByFilterId(input) == null;
  }
  /**
   * Gets rejecting filter identifier.
   * @return non-{@code null} - identifier of the rejecting filter;
   *         {@code null} - if the input was not rejected.
   */
  public static String getRejectedByFilterId(ITestableInput input) {
    if (input instanceof IAttributedTestableInput) {
      return ((IAttributedTestableInput) input).getAttribute(REJECTED_BY_ATTR);
    }
    return null;
  }
  /**
   * Gets total lines of file.
   * @return total lines or lesser than 0 for num of lines not computed yet.
   */
  public static int getTotalLines(ITestableInput input) {
    if (input instanceof IAttributedTestableInput) {
      String sTotal = ((IAttributedTestableInput) input).getAttribute(TOTAL_LINES_ATTR);
      // A missing or unparseable value gives -1, the same as "not computed yet".
      return parseInt( sTotal );
    }
    return -1;
  }
  /**
   * Gets lines to check.
   * @return {@code null} - if whole file should be processed.
   */
  public static BitSet getLinesToCheck(ITestableInput input) {
    if (input instanceof IAttributedTestableInput) {
      String sValue = ((IAttributedTestableInput) input).getAttribute(LINES_TO_CHECK_ATTR);
      // Parsed anew on every call, so the returned BitSet is a fresh object that callers may
      // modify.
      return toBitSet(sValue);
    }
    return null;
  }
  
  public static void setRejected(IAttributedTestableInput input, String sFilterId) {
    input.addAttribute(REJECTED_BY_ATTR, sFilterId);
  }
  
  public static void setPartiallyRejected( IAttributedTestableInput input,
                                           String sFilterId, BitSet linesToCheck )
  {
    // Restrictions accumulate: each filter can only narrow the lines left by earlier ones.
    BitSet lines = getLinesToCheck(input);
    if(lines != null) {
      lines.and( linesToCheck );
    } else {
      lines = linesToCheck;
    }
    // When no line is left, this filter becomes the rejecting one and the line set is cleared.
    if(lines.isEmpty()) {
      input.addAttribute(REJECTED_BY_ATTR, sFilterId);
      input.addAttribute(LINES_TO_CHECK_ATTR, null);
    } else {
      input.addAttribute( LINES_TO_CHECK_ATTR, toString( lines ) );
    }
  }
  
  public static void setTotalLines(IAttributedTestableInput input, int totalLines ) {
    // Negative counts are dropped, so the attribute stays absent and reads back as -1.
    if(totalLines >= 0) {
      input.addAttribute( TOTAL_LINES_ATTR, String.valueOf( totalLines ) );
    }
  }
  
  // Parses comma separated line numbers and "start-end" ranges (end exclusive)
  private static BitSet toBitSet(String str) {
    if(str != null && str.length() != 0) {
      String[] values = str.split(",");//$NON-NLS-1$
      BitSet result = new BitSet(values.length);
      for(String value : values) {
        int index = value.indexOf('-');
        // index > 0, so an entry with a leading '-' is parsed as a single negative number and
        // skipped.
        if(index > 0) {
          int start = parseInt( value.substring( 0, index ) );
          int end = parseInt( value.substring( index+1 ) );
          // For example, "3-6" sets lines 3, 4 and 5. Empty or reversed ranges and unparseable
          // ends (-1) set nothing.
          if( start >= 0 && end > start) {
            result.set( start, end );
          }
        } else {
          int n = parseInt(value);
          if(n >= 0) {
            result.set(n);
          }
        }
      }
      return result;
    }
    return null;
  }
  
  /**
   * Inverse of toBitSet: each run becomes an end-exclusive range, e.g. {1,2,3,5} gives "1-4,5". An
   * empty set gives "".
   */
  private static String toString(BitSet bitSet) {
    int length = bitSet.length();
    StringBuilder sb = new StringBuilder(3 * length);
    int rangeStart = -1;
    for(int i = 0; i < length; ++i) {
      if(bitSet.get(i)) {
        if(rangeStart == -1) {
          rangeStart = i;
        }
      } else {
        if(rangeStart >= 0) {
          append(sb, rangeStart, i);
          rangeStart = -1;
        }
      }
    }
    if(rangeStart >= 0) {
      append(sb, rangeStart, length);
    }
    return sb.toString();
  }

  private static int parseInt( String val ){
    if(val != null) {
      try {
        return Integer.parseInt( val );
      }
      catch( NumberFormatException e ) {
      }
    }
    return -1;
  }
  private static void append(StringBuilder sb, int start, int end) {
    if(sb.length() > 0) {
      sb.append(',');
    }
    // A one-line run is written as a plain number, since "5-6" and "5" mean the same line.
    if(end - start > 1) {
      sb.append(start).append('-').append(end);
    } else {
      sb.append(start);
    }
  }
}
