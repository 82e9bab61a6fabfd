package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SourceRangeUtil
{

  private SourceRangeUtil()
  {
  }

  /**
   * Returns true if sourceRange is an empty range.
   */
  public static boolean isEmpty( ISourceRange sourceRange )
  {
    // Null counts as empty, as does any range whose end is not strictly after its start, including
    // an end before the start.
    if( sourceRange == null ) {
      return true;
    }

    int startL = sourceRange.getStartLine();
    int endL = sourceRange.getEndLine();

    if( startL < endL ) {
      return false;
    }
    if( startL == endL && sourceRange.getStartLineOffset() < sourceRange.getEndLineOffset() ) {
      return false;
    }

    return true;
  }

  /**
   * Checks if ranges are excluded each other.
   */
  public static boolean areExcludedRanges( ISourceRange range1, ISourceRange range2 )
  {
    // Only tests whether range1 ends before range2 starts, so callers check both orders. Ranges
    // meeting at the same line and offset are not excluded, so touching ranges can be merged.
    int endLine1 = range1.getEndLine();
    int startLine2 = range2.getStartLine();
    if( endLine1 > startLine2 ) {
      //range 2 starts before range 1 ends
      return false;
    } else if( endLine1 < startLine2 ) {
      //range 1 ends before range 2 starts
      return true;
    }

    int endLineOffset1 = range1.getEndLineOffset();
    int startLineOffset2 = range2.getStartLineOffset();
    if( endLineOffset1 < startLineOffset2 ) {
      //range 1 ends before range 2 starts
      return true;
    }

    return false;
  }

  /**
   * Checks if range1 alone includes range2.
   */
  public static boolean isIncludedRange( ISourceRange range1, ISourceRange range2 )
  {
    // Bounds are inclusive, so equal ranges include each other and mergeRanges returns range1.
    int startLine1 = range1.getStartLine();
    int startLine2 = range2.getStartLine();
    if( startLine2 < startLine1 ) {
      //range 2's start line is outside range 1
      return false;
    }

    int endLine1 = range1.getEndLine();
    int endLine2 = range2.getEndLine();
    if( endLine2 > endLine1 ) {
      //range 2's end line is outside range 1
      return false;
    }

    int startLineOffset1 = range1.getStartLineOffset();
    int startLineOffset2 = range2.getStartLineOffset();
    if( startLine1 == startLine2 && startLineOffset2 < startLineOffset1 ) {
      //range 2's start line offset is outside range 1's line start offset
      return false;
    }

    int endLineOffset1 = range1.getEndLineOffset();
    int endLineOffset2 = range2.getEndLineOffset();
    if( endLine1 == endLine2 && endLineOffset2 > endLineOffset1 ) {
      //range 2's end line offset is outside range 1
      return false;
    }

    return true;
  }

  /**
   * Checks if the range contains the line: the range must start at or before
   * the line; if its end offset is not positive, its end line must be exactly
   * the following line, otherwise its end line must not be before the line.
   */
  public static boolean containsLine( ISourceRange sourceRange, int line )
  {
    if( sourceRange == null || sourceRange.getStartLine() > line ) {
      return false;
    }
    // An end offset of zero or less means the range stops at the start of its end line. For
    // example, start line 3 and end (5, 0) contains only line 4.
    if( sourceRange.getEndLineOffset() <= 0 ) {
      //end is zero so line is contained only if matches end line = line + 1
      return sourceRange.getEndLine() == (line + 1);
    }
    //end is not zero so we check range [start,end]
    return sourceRange.getEndLine() >= line;
  }

  /**
   * Checks if ranges are neighbours. Range with end [1, 5) and range
   * with start [5, X] are neighbours.
   */
  public static boolean areNeighbourRanges( ISourceRange range1, ISourceRange range2 )
  {
    int endLine1 = range1.getEndLine();
    int startLine2 = range2.getStartLine();

    if( endLine1 != startLine2 ) {
      return false;
    }

    int startLineOffset2 = range2.getStartLineOffset();
    int endLineOffset1 = range1.getEndLineOffset();

    // End offset 0 followed by start offset 1 on the same line also counts as adjacent, e.g.
    // range1 ending at (7, 0) and range2 starting at (7, 1).
    if( endLineOffset1 == 0 && startLineOffset2 == 1 ) {
      //range1 ends at offset 0 and range2 starts at offset 1 of the same line
      return true;
    }

    if( startLineOffset2 != endLineOffset1 ) {
      return false;
    }

    return true; //range1's end line offset is same as range2's start
  }

  /**
   * Checks if second range lays (even partially) inside first range.
   */
  public static boolean overlapsRange( ISourceRange range1, ISourceRange range2 )
  {
    // Order matters: range2 must start at or after range1's start.
    int startLine1 = range1.getStartLine();
    int startLine2 = range2.getStartLine();
    // If range2 begins before range1, then they do not overlap.
    if( startLine2 < startLine1 ) {
      return false;
    }

    int startLineOffset1 = range1.getStartLineOffset();
    int startLineOffset2 = range2.getStartLineOffset();
    // If range2's start offset is outside range1's start offset,
    // then they do not overlap
    if( startLine1 == startLine2 && startLineOffset2 < startLineOffset1 ) {
      return false;
    }

    int endLine1 = range1.getEndLine();
    // If range2 starts after range1 ends, then they do not overlap.
    if( endLine1 < startLine2 ) {
      return false;
    }
    int endLineOffset1 = range1.getEndLineOffset();
    // If range1 ends where range2 starts, then they do not overlap
    if( endLine1 == startLine2 && endLineOffset1 == startLineOffset2 && endLineOffset1 == 0 ) {
      return false;
    }
    // If range1 ends where range2 starts and at an offset before
    // range2's start offset, then they do not overlap
    if( endLine1 == startLine2 && endLineOffset1 < startLineOffset2 ) {
      return false;
    }

    return true;
  }

  /**
   * Merges ranges and returns merged range, or null when the two ranges
   * cannot be merged.
   */
  public static ISourceRange mergeRanges( ISourceRange range1, ISourceRange range2 )
  {
    if( areExcludedRanges( range1, range2 ) || areExcludedRanges( range2, range1 ) ) {
      return null;
    }

    if( isIncludedRange( range1, range2 ) ) {
      return range1;
    } else if( isIncludedRange( range2, range1 ) ) {
      return range2;
    }

    // Inclusion is ruled out above, so a range2 that starts inside or right after range1 must end
    // after it. That makes range2's end the merged end.
    if( areNeighbourRanges( range1, range2 ) || overlapsRange( range1, range2 ) ) {
      return new SourceRange( range1.getStartLine(), range1.getStartLineOffset(), range2.getEndLine(),
                              range2.getEndLineOffset() );
    } else if( areNeighbourRanges( range2, range1 ) || overlapsRange( range2, range1 ) ) {
      return new SourceRange( range2.getStartLine(), range2.getStartLineOffset(), range1.getEndLine(),
                              range1.getEndLineOffset() );
    }

    return null;
  }

  /**
   * Merge list of source ranges into the minimal number of ranges.
   */
  public static List<ISourceRange> mergeRanges( List<ISourceRange> sourceRanges )
  {
    // With fewer than two ranges the input list itself is returned. Otherwise a sorted copy is
    // used and the input is left unchanged.
    if( sourceRanges.size() < 2 ) {
      return sourceRanges;
    }

    List<ISourceRange> ranges = new ArrayList<ISourceRange>( sourceRanges );
    Collections.sort( ranges, new SourceRangeComparator<ISourceRange>() );

    List<ISourceRange> result = new ArrayList<ISourceRange>();
    ISourceRange r1 = ranges.get( 0 );
    ISourceRange r2 = null;
    ISourceRange rMerged = null;
    // Because the list is sorted by start, each range only needs merging with the running r1, and
    // a gap closes r1. Example: [1:0-2:5], [2:3-4:0], [6:0-7:0] gives [1:0-4:0], [6:0-7:0].
    for( int ii = 1; ii < ranges.size(); ii++ ) {
      r2 = ranges.get( ii );
      rMerged = mergeRanges( r1, r2 );
      if( rMerged == null ) {
        result.add( r1 );
        r1 = r2;
      } else {
        r1 = rMerged;
      }
    }
    result.add( r1 );

    return result;
  }

  /**
   * Shifts range by startDelta points at the beginning and by
   * endDelta points at the end.
   */
  public static ISourceRange shiftRange( ISourceRange original, int startDelta, int endDelta )
  {
    // Lines stay the same and offsets are not clamped, so a negative delta can give a negative
    // offset.
    return new SourceRange( original.getStartLine(), original.getStartLineOffset() + startDelta,
                            original.getEndLine(), original.getEndLineOffset() + endDelta );
  }

  /**
   * Returns text which range points, based on source lines.
   * 
   * @param asLines - list of source lines of document or lines from position description.
   */
  public static String getRangeText( String[] asLines, ISourceRange range )
  {
    if( asLines.length == 0 ) {
      Logger.getLogger().warn( "Cannot get range text from empty lines." );
      return "";
    }

    // Range lines are 1-based. The end line is clamped to the last line, but the start line must
    // lie within the array. Lines are joined without separators, e.g. {"abc","def"} with
    // (1,1)-(2,2) gives "bcde".
    int startLine = range.getStartLine() - 1;
    int endLine = range.getEndLine() - 1;

    if( endLine >= asLines.length ) {
      endLine = asLines.length - 1;
    }
    int startLOffset = getValidOffset( asLines[startLine], range.getStartLineOffset() );
    int endLOffset = getValidOffset( asLines[endLine], range.getEndLineOffset() );

    StringBuilder text = new StringBuilder();
    if( startLine != endLine ) {
      text.append( asLines[startLine].substring( startLOffset ) );
      for( int ii = startLine + 1; ii < endLine; ++ii ) {
        text.append( asLines[ii] );
      }
      text.append( asLines[endLine].substring( 0, endLOffset ) );
    } else {
      text.append( asLines[startLine].substring( startLOffset, endLOffset ) );
    }

    return text.toString();
  }

  private static int getValidOffset( String sLine, int offset )
  {
    if( offset < 0 ) {
      return 0;
    } else if( offset > sLine.length() ) {
      return sLine.length();
    }

    return offset;
  }

  /**
   * Compares two ranges. Returns -1 if range1 starts before range2,
   * returns 1 if range1 starts after range 2, returns 0 if both ranges
   * starts at same place.
   */
  public static int compareRanges( ISourceRange range1, ISourceRange range2 )
  {
    int startLine1 = range1.getStartLine();
    int startLine2 = range2.getStartLine();
    if( startLine1 > startLine2 ) {
      return 1;
    } else if( startLine1 < startLine2 ) {
      return -1;
    }

    int offset1 = range1.getStartLineOffset();
    int offset2 = range2.getStartLineOffset();
    // Only starts are compared, so ranges with the same start but different ends compare equal.
    // Collections.sort is stable and keeps them in input order.
    return offset1 > offset2 ? 1 : offset1 == offset2 ? 0 : -1;
  }

  /**
   * Comparator implementation for sorting source ranges using SourceRangeUtil.compareRanges().
   */
  public static class SourceRangeComparator<T extends ISourceRange> implements Comparator<T>
  {

    @Override
    public int compare( T range1, T range2 )
    {
      return compareRanges( range1, range2 );
    }
  }
}
