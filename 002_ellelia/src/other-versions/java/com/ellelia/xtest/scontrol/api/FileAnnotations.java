package com.ellelia.xtest.scontrol.api;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents additional information about repository-managed file.
 */
@SuppressWarnings("hiding")
public class FileAnnotations implements Serializable
{
  private final List<AnnotationLine> _annotations = new ArrayList<AnnotationLine>( 128 );
  private boolean _bMergedWithLocalDiffs = false;

  public void addLineAnnotation( AnnotationLine annotation )
  {
    if( annotation != null ) {
      _annotations.add( annotation );
    }
  }

  public AnnotationLine getAnnotationForLine( int line ) throws IndexOutOfBoundsException
  {
    // a line number one past the end is mapped to the last line
    if( line == getLineCount() + 1 ) {
      return getAnnotationForLine( getLineCount() );
    }
    // Line numbers are 1-based; 0, negatives and anything past count+1 are rejected.
    if( line < 1 || line > getLineCount() ) {
      throw new IndexOutOfBoundsException();
    }
    return _annotations.get( line - 1 );
  }

  public int getLineCount()
  {
    return _annotations.size();
  }

  public boolean isLocallyModified( int line ) throws IndexOutOfBoundsException
  {
    // a line number one past the end is mapped to the last line
    if( line == getLineCount() + 1 ) {
      return isLocallyModified( getLineCount() );
    }
    if( line < 1 || line > getLineCount() ) {
      throw new IndexOutOfBoundsException();
    }
    AnnotationLine lineInfo = _annotations.get( line - 1 );
    // This is an equality test against the shared marker, so a line with the same revision, date
    // and author also counts as locally modified.
    return LOCALLY_MODIFIED.equals( lineInfo );
  }

  /**
   * Applies information about local differences to these line annotations.
   * The line annotations will be modified.
   *
   * @param diffs array of information about local differences. Can be obtained
   *              by invocation of diff against local version
   */
  public void applyLocalDifferences( List<Difference> diffs )
  {
    if( diffs == null ) {
      return;
    }
    // Go over local differences in reverse order. If we go this way all indexes
    // which were calculated relative to the repository version will be valid
    // without additional verification

    _bMergedWithLocalDiffs = true;
    // Applying diffs from last to first keeps the earlier line numbers valid, because each edit
    // only shifts lines below it. This needs diffs sorted by start line, as diff() returns them.
    for( int i = diffs.size() - 1; i >= 0; i-- ) {
      Difference diff = diffs.get( i );
      switch( diff.getType() ) {
        case Difference.ADD:
          for( int line = diff.getRightStart(); line <= diff.getRightEnd(); line++ ) {
            // With an ADD the left start is the line after which text is added, so the index
            // leftStart puts the new line right after it. Repeated inserts at that index still
            // give one marker per added line.
            if( diff.getLeftStart() <= _annotations.size() ) {
              _annotations.add( diff.getLeftStart(), LOCALLY_MODIFIED );
            } else {
              _annotations.add( LOCALLY_MODIFIED );
            }
          }
          break;
        case Difference.CHANGE:
          // Removing from the end backwards keeps the lower indexes from shifting while the loop
          // runs.
          for( int line = diff.getLeftEnd(); line >= diff.getLeftStart(); line-- ) {
            _annotations.remove( line - 1 );
          }
          for( int line = diff.getRightStart(); line <= diff.getRightEnd(); line++ ) {
            // Each marker goes in at the freed position; all are the same object, so their order
            // does not matter.
            _annotations.add( diff.getLeftStart() - 1, LOCALLY_MODIFIED );
          }
          break;
        case Difference.DELETE:
          for( int line = diff.getLeftEnd(); line >= diff.getLeftStart(); line-- ) {
            _annotations.remove( line - 1 );
          }
          break;
      }
    }
  }

  /**
   * Checks if the annotations have been merged with local diffs.
   *
   * @return <code>true</code> if and only if <em>this</em> annotation has
   *         been merged with local diffs.
   */
  public boolean isMergedWithLocalDiffs()
  {
    return _bMergedWithLocalDiffs;
  }

  /**
   * Sets whether the annotations have been merged with local diffs.
   *
   * @param bMerged   <code>true</code> if the annotations have been merged with
   *                  local diffs.
   */
  public void setMergedWithLocalDiffs( boolean bMerged )
  {
    _bMergedWithLocalDiffs = bMerged;
  }

  /**
   * Answers with last authors for annotated file.
   * @see #getAnnotationForLine(int)
   *
   * @return last authors for annotated file
   */
  public String[] getLastAuthors()
  {
    int count = getLineCount();
    String[] asAuthors = new String[ count ];
    for( int i = 0; i < count; i++ ) {
      AnnotationLine retrieve = getAnnotationForLine( i + 1 );
      asAuthors[i] = retrieve.getAuthor();
    }
    return asAuthors;
  }

  /**
   * Gets the last modified line.
   *
   * @return last modified line
   */
  public int getLastModifiedLine()
  {
    // Starting at -1 means an empty file returns -1, and lines with a date of 0 can still win.
    long lDate = -1;
    int lineNumber = -1;
    for( int i = 1, n = getLineCount(); i <= n; i++ ) {
      AnnotationLine annot = getAnnotationForLine( i );
      // A locally modified line wins at once over any repository date.
      if( LOCALLY_MODIFIED.equals( annot ) ) {
        lineNumber = i;
        break;
      } else if( annot.getDate() > lDate ) {
        lineNumber = i;
        lDate = annot.getDate();
      }
    }
    return lineNumber;
  }

  /**
   * Gets a new instance of <code>FileAnnotations</code> whose lines reuse
   * the same {@link AnnotationLine} instances in case they represent the same
   * line.
   *
   * @return a new instance of <code>FileAnnotations</code> whose lines reuse
   *         the same {@link AnnotationLine} instances in case they represent
   *         the same line.
   */
  public FileAnnotations getCompacted()
  {
    FileAnnotations result = new FileAnnotations();
    Map<Integer,AnnotationLine> uniqueLines = new HashMap<Integer,AnnotationLine>();
    for( int i = 0; i < getLineCount(); i++ ) {
      AnnotationLine line = getAnnotationForLine( i + 1 );
      // Lines are grouped by hash first and then checked with equals, so a hash collision keeps
      // its own instance instead of reusing a different line.
      AnnotationLine uniqueLine = uniqueLines.get( Integer.valueOf( line.hashCode() ) );
      if( uniqueLine == null ) {
        uniqueLine = line;
        uniqueLines.put( Integer.valueOf( line.hashCode() ), line );
      }
      if( line.equals( uniqueLine ) ) {
        result.addLineAnnotation( uniqueLine );
      } else {
        result.addLineAnnotation( line );
      }
    }

    result.setMergedWithLocalDiffs( isMergedWithLocalDiffs() );
    return result;
  }

  @Override
  public int hashCode()
  {
    // The offset keeps merged and unmerged annotations with equal lines apart, to match equals.
    return _annotations.hashCode() + ( _bMergedWithLocalDiffs ? 0 : 31 );
  }

  @Override
  public boolean equals( Object object )
  {
    if( !( object instanceof FileAnnotations ) ) {
      return false;
    }
    FileAnnotations fileAnnotations = (FileAnnotations)object;
    if( _bMergedWithLocalDiffs != fileAnnotations._bMergedWithLocalDiffs ) {
      return false;
    }
    return _annotations.equals( fileAnnotations._annotations );
  }

  @Override
  public String toString()
  {
    int lineCount = getLineCount();
    if( lineCount == 0 ) {
      return "";
    }

    StringBuilder result = new StringBuilder();
    result.append( "LineAnnotations:" );
    result.append( '\n' );

    AnnotationLine rangeBegin = null;
    int rangeStart = 0;
    for( int i = 1; i <= lineCount; i++ ) {
      AnnotationLine annot = getAnnotationForLine( i );
      if( rangeBegin == null ) {
        rangeBegin = annot;
        rangeStart = i;
      } else if( !rangeBegin.getRevision().equals( annot.getRevision() ) ) {
        result.append( format( rangeStart, i - 1, rangeBegin ) );
        rangeBegin = annot;
        rangeStart = i;
      }
    }
    if( rangeBegin != null ) {
      result.append( format( rangeStart, lineCount, rangeBegin ) );
    }

    return result.toString();
  }

  private static String format( int startLine, int endLine, AnnotationLine line )
  {
    StringBuilder result = new StringBuilder();
    // A one-line range prints as "7"; longer ones print as "3-9".
    String sRange = ( startLine < endLine ) ? ( startLine + "-" + endLine ) : String.valueOf( startLine );
    result.append( MessageFormat.format( "{0}: {1} by {2}", sRange, line.getRevision(), line.getAuthor() ) );
    result.append( '\n' );
    return result.toString();
  }

  /**
   * Annotation of a single line: revision, date and author.
   */
  public static class AnnotationLine implements Serializable
  {
    private String _sRevision = null;
    private String _sAuthor = null;
    private long _date = 0;
    private static final long serialVersionUID = 1L;

    public AnnotationLine( String revision, long date, String author )
    {
      // Null becomes "", so hashCode and equals never meet a null field.
      _sRevision = revision != null ? revision : "";
      _sAuthor = author != null ? author : "";
      _date = date;
    }

    public String getAuthor()
    {
      return _sAuthor;
    }

    public long getDate()
    {
      return _date;
    }

    public String getRevision()
    {
      return _sRevision;
    }

    @Override
    public String toString()
    {
      return _sRevision + new Date( _date ).toString() + " [" + getAuthor() + ']';
    }

    @Override
    public int hashCode()
    {
      int hashCode = _sRevision.hashCode();
      hashCode += 31 * _sAuthor.hashCode();
      hashCode += 31 * new Long( _date ).hashCode();
      return hashCode;
    }

    @Override
    public boolean equals( Object object )
    {
      if( !( object instanceof AnnotationLine ) ) {
        return false;
      }
      AnnotationLine other = (AnnotationLine)object;
      if( _sRevision.equals( other._sRevision ) &&
          _sAuthor  .equals( other._sAuthor )   &&
          _date == other._date ) {
        return true;
      }
      return false;
    }
  }

  /**
   * Revision ID for locally modified lines
   */
  public static final AnnotationLine LOCALLY_MODIFIED = new AnnotationLine( "Locally modified", System.currentTimeMillis(), null ) {
    private static final long serialVersionUID = 1L;

    @Override
    public String getAuthor()
    {
      // The author is read on each call, while the date is fixed when the class loads.
      return System.getProperty( "user.name" );
    }

    private Object readResolve()
    {
      // A stored marker stands for the shared marker of the running program.
      return LOCALLY_MODIFIED;
    }
  };

  private static final long serialVersionUID = 1L;
}
