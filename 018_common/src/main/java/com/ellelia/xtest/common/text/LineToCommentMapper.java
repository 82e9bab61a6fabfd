package com.ellelia.xtest.common.text;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UIO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Collects comments in a source file and relates them to a given line number.
 */
public class LineToCommentMapper implements ICommentVisitor
{
  /**
   * Ordered by line only, so several comments on the same line compare as equal.
   */
  private static class LineBoundComment implements Comparable<LineBoundComment>
  {
    public final int _line; 
    public final String _comment; 
    
    public LineBoundComment( int line, String comment ) 
    {
      _line = line;
      _comment = comment;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo( LineBoundComment o )
    {
      final int otherLine = o._line;
      return ((_line < otherLine) ? -1 : ((_line == otherLine) ? 0 : 1));
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
      return (Integer.toString(_line) + _comment);
    }
  } 

  private final ArrayList<LineBoundComment> _lineBoundComments = new ArrayList<LineBoundComment>();
  
  /**
   * Implements vistor method
   */
  @Override
  public void visit( int line, String comment )
  {
    // Comments containing "$Log:" are skipped. The search relies on visit() being called in
    // ascending line order, because nothing here sorts the list.
    if ( comment.indexOf( _CVS_LOG_TAG ) == -1 ) //exclude CVS comments
    {
      _lineBoundComments.add( new LineBoundComment( line, comment ) ); 
    }
  }

  /**
   * @param startLine a line number in a java source file where a compilation 
   * unit starts. First line of a file has line number 1.
   * @param endLine a line number in a java source file where a compilation 
   * unit ends. First line of a file has line number 1.
   * @return comments that are in lines between a and b, both limits included.
   * Comments are java code comments, anything /* ... * / or // ... eol
   * The VisitLineComments, (lineNumber, comment) pairs, are visitor-filtered
   * so CVS comments are excluded.
   */
  public String getCommentsForLineRange( int startLine, int endLine )
  {
    // A miss gives -(insertion point) - 1, which is turned back into the first comment after
    // startLine.
    int index = Collections.binarySearch(_lineBoundComments, new LineBoundComment(startLine, null));
    if (index < 0){
      index = -index-1;
    } else {
      // binary search may hit any of several comments on the start line
      while (index > 0 && _lineBoundComments.get(index - 1)._line == startLine) {
        index--;
      }
    }

    StringBuilder result = new StringBuilder();
    final int size = _lineBoundComments.size();
    for (;index < size; index++) {
      final LineBoundComment lineBoundComment = _lineBoundComments.get(index);
      if( lineBoundComment._line > endLine ){
        break; // We have crossed line boundaries so might as well break and not loop unnecessarily.
      }
      String comment = lineBoundComment._comment;
      result.append(comment);
      // Every comment gets a separator after it, including the last one; an empty range yields "".
      result.append(IStringConstants.LINE_SEPARATOR);
    }
    return result.toString();
  }

  static private final String _CVS_LOG_TAG = "$Log:"; //$NON-NLS-1$

  /**
   * Find the java-language code comments in the file. 
   * @param file the Java source file whos comments we want to find, or null
   * @return a Comment Location descriptor
   */
  public static LineToCommentMapper createLineToCommentMapping( final File file ) 
  {
    LineToCommentMapper mapper = new LineToCommentMapper();
    
    if( file != null )
    {
      // A null file gives an empty mapper, and every range then returns "".
      final String source = UIO.readFileIntoString( file );
      UString.visitComments( source, mapper );
    }
    
    return mapper;
  }
}
