package com.ellelia.xtest.common.api;

/**
 * Immutable source range.
 */
public class SourceRange implements ISourceRange
{
  private final int _iStartLine;
  private final int _iStartLineOffset;
  private final int _iEndLine;
  private final int _iEndLineOffset;

  /**
   * The whole line: from its start to the start of the next line.
   */
  public SourceRange( int iLine )
  {
    this( iLine, 0, iLine + 1, 0 );
  }

  /**
   * A position in the line.
   */
  public SourceRange( int iLine, int iLineOffset )
  {
    // An empty range, with start and end at the same point.
    this( iLine, iLineOffset, iLine, iLineOffset );
  }

  /**
   * Values are stored as given. Nothing checks that the start comes before the end.
   */
  public SourceRange( int iStartLine, int iStartLineOffset, int iEndLine, int iEndLineOffset )
  {
    _iStartLine = iStartLine;
    _iStartLineOffset = iStartLineOffset;
    _iEndLine = iEndLine;
    _iEndLineOffset = iEndLineOffset;
  }

  public int getStartLine()
  {
    return _iStartLine;
  }

  public int getStartLineOffset()
  {
    return _iStartLineOffset;
  }

  public int getEndLine()
  {
    return _iEndLine;
  }

  public int getEndLineOffset()
  {
    return _iEndLineOffset;
  }

  /**
   * Orders the ranges by their start, then by their end.
   */
  public static int compare( ISourceRange range1, ISourceRange range2 )
  {
    // Only the four positions are compared, so any two ISourceRange implementations can be
    // ordered. getOffset and getLength take no part.
    int iResult = Integer.compare( range1.getStartLine(), range2.getStartLine() );
    if( iResult == 0 ) {
      iResult = Integer.compare( range1.getStartLineOffset(), range2.getStartLineOffset() );
    }
    if( iResult == 0 ) {
      iResult = Integer.compare( range1.getEndLine(), range2.getEndLine() );
    }
    if( iResult == 0 ) {
      iResult = Integer.compare( range1.getEndLineOffset(), range2.getEndLineOffset() );
    }
    return iResult;
  }

  /**
   * @return text of the range: "startLine,startLineOffset,endLine,endLineOffset"
   */
  public static String dumpToString( ISourceRange range )
  {
    return new StringBuilder().append( range.getStartLine() ).append( ',' ).append( range.getStartLineOffset() )
      .append( ',' ).append( range.getEndLine() ).append( ',' ).append( range.getEndLineOffset() ).toString();
  }

  @Override
  public boolean equals( Object obj )
  {
    // Equal to any ISourceRange with the same four positions, whatever its class.
    if( !( obj instanceof ISourceRange ) ) {
      return false;
    }
    return compare( this, (ISourceRange)obj ) == 0;
  }

  @Override
  public int hashCode()
  {
    // Uses the same four fields as compare. For example, (1,0,2,0) gives ((31+0)*31+2)*31+0 =
    // 29853.
    return ( ( ( _iStartLine * 31 ) + _iStartLineOffset ) * 31 + _iEndLine ) * 31 + _iEndLineOffset;
  }

  @Override
  public String toString()
  {
    return "[" + _iStartLine + ',' + _iStartLineOffset + " - " + _iEndLine + ',' + _iEndLineOffset + ']'; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
