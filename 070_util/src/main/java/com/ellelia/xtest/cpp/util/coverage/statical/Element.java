package com.ellelia.xtest.cpp.util.coverage.statical;

import com.ellelia.xtest.cpp.util.string.IStringConstants;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Base for coverage elements, ordered by SourceRange.compare, where 0 means same, 1 means earlier
 * and 2 means later.
 */
public class Element
{
  protected SourceRange _range;

  public Element( SourceRange range )
  {
    _range = range;
  }

  public SourceRange getRange()
  {
    return _range;
  }

  /**
   * Compares source ranges of two elements.
   * 
   * @return <code>true</code> if <code>this</code> is earlier in source than or same as <code>e</code>
   */
  public boolean earlierThanOrSameTo( Element e )
  {
    int compResult = compareRange( e );
    // Only 1 and 0 count here; any other result from compare reads as not earlier.
    return compResult == 1 || compResult == 0;
  }

  /**
   * @return <code>true</code> if <code>this</code> later in source than <code>e</code>
   */
  public boolean laterThan( Element e )
  {
    return compareRange( e ) == 2;
  }

  private int compareRange( Element other )
  {
    // Throws if either range is null.
    return _range.compare( other._range );
  }

  public void debugDump( Writer wr, int indentLevel ) throws IOException
  {
    // The range line is always written before the subclass fields.
    writeIndent( wr, indentLevel );
    wr.write( _range + IStringConstants.LINE_SEPARATOR );
    debugDump0( wr, indentLevel );
  }

  /**
   * Writes derived class data. Range was already dumped in <code>debugDump()</code>.
   */
  protected void debugDump0( Writer wr, int indentLevel ) throws IOException
  {
    // empty
  }

  protected static void writeIndent( Writer wr, int indentLevel ) throws IOException
  {
    // A negative indent level throws NegativeArraySizeException.
    char[] space = new char[indentLevel];
    Arrays.fill( space, '\t' );
    wr.write( space );
  }
}
