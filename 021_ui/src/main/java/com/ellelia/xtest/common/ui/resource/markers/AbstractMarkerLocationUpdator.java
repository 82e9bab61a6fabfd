package com.ellelia.xtest.common.ui.resource.markers;

import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.resource.api.ResourceException;
import com.ellelia.xtest.resource.api.markers.IMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class used to update markers location after resource content is changed.
 */
public abstract class AbstractMarkerLocationUpdator {

  protected AbstractMarkerLocationUpdator() {
  }

  /**
   * Notifies about markers removed or relocated after a text change.
   * @param removedMarkers markers will be removed.
   * @param changedMarkers markers is not removed from workspace but its location is updated.
   */
  protected abstract void markersChanged( List<IMarker> removedMarkers, List<IMarker> changedMarkers );

  /**
   * Update marker location when text with given range is added.
   */
  protected final void textInserted( List<? extends IUpdatableMarker> markers, ISourceRange range ) {
    int insertStartLine = range.getStartLine();
    int insertStartColumn = range.getStartLineOffset();
    int insertEndLine = range.getEndLine();
    int insertEndColumn = range.getEndLineOffset();
    List<IMarker> removedMarkers = new ArrayList<>();
    List<IMarker> changedMarkers = new ArrayList<>();
    for( IUpdatableMarker marker : markers ) {
      ISourceRange markerRange = getSourceRange( marker );
      if( markerRange == null ) {
        continue;
      }
      int markerStartLine = markerRange.getStartLine();
      int markerStartColumn = markerRange.getStartLineOffset();
      int markerEndLine = markerRange.getEndLine();
      int markerEndColumn = markerRange.getEndLineOffset();
      // For example, with a marker on 5:3-5:10, an insert at 5:10 or later on line 5, or on any
      // later line, leaves the marker unchanged.
      if( insertStartLine > markerEndLine || (insertStartLine == markerEndLine && insertStartColumn >= markerEndColumn) ) {
        // markerRange is before sourceRange, or concurrent at right side; no change required
        continue;
      }
      if( !isOneLine( range ) && contains( markerRange, insertStartLine, insertStartColumn, false, false ) ) {
        // inserted text spans several lines and starts inside this marker, so it should be removed
        removedMarkers.add( marker );
        continue;
      }

      SourceRangeBuilder rangeBuilder = new SourceRangeBuilder( markerRange );

      // A single-line insert gives lineDelta 0, so only the columns can shift.
      int lineDelta = insertEndLine - insertStartLine;

      // An insert on an earlier line, or on the marker's start line before its start, moves the
      // whole marker down.
      if( insertStartLine <= markerStartLine ) {
        rangeBuilder.moveStartLine( lineDelta );
        rangeBuilder.moveEndLine( lineDelta );
      }
      // This delta is only correct for single-line inserts, because multi-line inserts that reach
      // this point start before the marker's start line.
      final int columnDelta = insertEndColumn - insertStartColumn;
      if( insertStartLine == markerStartLine && insertStartColumn <= markerStartColumn ) {
        rangeBuilder.moveStartColumn( columnDelta );
      }
      if( insertStartLine == markerEndLine && insertStartColumn < markerEndColumn ) {
        rangeBuilder.moveEndColumn( columnDelta );
      }
      ISourceRange newMarkerRange = rangeBuilder.toSourceRange();
      if( !newMarkerRange.equals( markerRange ) ) {
        marker.setSourceRange( newMarkerRange );
        changedMarkers.add( marker );
      }
    }
    markersChanged( removedMarkers, changedMarkers );
  }

  /**
   * Update marker location when text is removed with given range.
   */
  protected final void textRemoved( List<? extends IUpdatableMarker> markers, ISourceRange range ) {
    int removeStartLine = range.getStartLine();
    int removeStartColumn = range.getStartLineOffset();
    int removeEndLine = range.getEndLine();
    int removeEndColumn = range.getEndLineOffset();
    List<IMarker> removedMarkers = new ArrayList<>();
    List<IMarker> changedMarkers = new ArrayList<>();
    for( IUpdatableMarker marker : markers ) {
      ISourceRange markerRange = getSourceRange( marker );
      if( markerRange == null ) {
        continue;
      }
      int markerStartLine = markerRange.getStartLine();
      int markerStartColumn = markerRange.getStartLineOffset();
      int markerEndLine = markerRange.getEndLine();
      int markerEndColumn = markerRange.getEndLineOffset();

      if( removeStartLine > markerEndLine || (removeStartLine == markerEndLine && removeStartColumn >= markerEndColumn) ) {
        // markerRange is before sourceRange, or concurrent at right side; no change required
        continue;
      }

      // This removes the marker when the deleted range covers it, or when the marker's start or
      // end falls strictly inside the deleted range.
      if( SourceRangeUtil.isIncludedRange( range, markerRange )
          || contains( range, markerStartLine, markerStartColumn, false, false ) || contains( range, markerEndLine, markerEndColumn, false, false ) ) {
        // deleted part include this marker, so it should be remove
        removedMarkers.add( marker );
        continue;
      }

      if( !isOneLine( range ) && (contains( markerRange, removeStartLine, removeStartColumn, true, false ) || contains( markerRange, removeEndLine, removeEndColumn, false, true )) ) {
        // removed text spans several lines and starts or ends inside this marker, so it should be removed
        removedMarkers.add( marker );
        continue;
      }

      SourceRangeBuilder rangeBuilder = new SourceRangeBuilder( markerRange );

      // For example, removing 3:4-5:2 gives lineDelta -2 for markers that start on line 3 or
      // later.
      final int lineDelta = -(removeEndLine - removeStartLine);

      if( removeStartLine <= markerStartLine ) {
        rangeBuilder.moveStartLine( lineDelta );
        rangeBuilder.moveEndLine( lineDelta );
      }
      // Columns shift only when the removal ends on the marker's line at or before that edge. For
      // example, removing 5:2-5:6 moves a marker at 5:8 to 5:4.
      final int columnDelta = -(removeEndColumn - removeStartColumn);
      if( removeEndLine == markerStartLine && removeEndColumn <= markerStartColumn ) {
        rangeBuilder.moveStartColumn( columnDelta );
      }
      if( removeEndLine == markerEndLine && removeEndColumn <= markerEndColumn ) {
        rangeBuilder.moveEndColumn( columnDelta );
      }
      if( rangeBuilder.isEmpty() ) {
        removedMarkers.add( marker );
      }
      else {
        ISourceRange newMarkerRange = rangeBuilder.toSourceRange();
        if( !newMarkerRange.equals( markerRange ) ) {
          marker.setSourceRange( newMarkerRange );
          changedMarkers.add( marker );
        }
      }
    }
    markersChanged( removedMarkers, changedMarkers );
  }

  /**
   * Calculate text bound with given start location
   * @param startLine first line with added text.
   * @param startColumn first column with added text.
   * @return bound of given text.
   */
  protected static ISourceRange getTextRange( int startLine, int startColumn, String text ) {
    // A '\n' starts a new line at column 0, and a '\r' is not counted, so "ab\r\ncd" inserted at
    // 2:5 ends at 3:2.
    int endLine = startLine;
    int endColumn = startColumn;
    for( int i = 0; i < text.length(); i++ ) {
      if( text.charAt( i ) == '\n' ) {
        endLine++;
        endColumn = 0;
      }
      else if( text.charAt( i ) != '\r' ) {
        endColumn++;
      }
    }
    return new SourceRange( startLine, startColumn, endLine, endColumn );
  }

  /**
   * Markers whose range cannot be read give null, so the update methods skip them.
   */
  private static ISourceRange getSourceRange( IMarker marker ) {
    try {
      return marker.getSourceRange();
    }
    catch( ResourceException e ) {
      Logger.getLogger().warn( e );
      return null;
    }
  }

  /** Determinate whether this location is included by given range. */
  private static boolean contains( ISourceRange range, int line, int column, boolean bLeftInclusive, boolean bRightInclusive ) {
    if( line < range.getStartLine() || line > range.getEndLine() ) {
      return false;
    }
    if( line > range.getStartLine() && line < range.getEndLine() ) {
      // column can be any value in this case
      return true;
    }
    if( line == range.getStartLine() ) {
      if( bLeftInclusive ? (column < range.getStartLineOffset()) : (column <= range.getStartLineOffset()) ) {
        return false;
      }
    }
    if( line == range.getEndLine() ) {
      if( bRightInclusive ? (column > range.getEndLineOffset()) : (column >= range.getEndLineOffset()) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Determinate whether given range located in one line.
   * @return true if range located in one line.
   */
  private static boolean isOneLine( ISourceRange range ) {
    if( range.getStartLine() == range.getEndLine() ) {
      return true;
    }
    return false;
  }

  /**
   * This is a mutable copy of a range used to build the shifted location without changing the
   * marker until the result differs.
   */
  private static class SourceRangeBuilder {

    private int _startLine = 0;
    private int _startColumn = 0;
    private int _endLine = 0;
    private int _endColumn = 0;

    public SourceRangeBuilder( ISourceRange initial ) {
      _startLine = initial.getStartLine();
      _startColumn = initial.getStartLineOffset();
      _endLine = initial.getEndLine();
      _endColumn = initial.getEndLineOffset();
    }

    public void moveStartLine( int lineDelta ) {
      _startLine += lineDelta;
    }

    public void moveEndLine( int lineDelta ) {
      _endLine += lineDelta;
    }

    public void moveStartColumn( int columnDelta ) {
      _startColumn += columnDelta;
    }

    public void moveEndColumn( int columnDelta ) {
      _endColumn += columnDelta;
    }

    public boolean isEmpty() {
      if( _startLine == _endLine && _startColumn == _endColumn ) {
        return true;
      }
      return false;
    }

    public ISourceRange toSourceRange() {
      return new SourceRange( _startLine, _startColumn, _endLine, _endColumn );
    }
  }
}
