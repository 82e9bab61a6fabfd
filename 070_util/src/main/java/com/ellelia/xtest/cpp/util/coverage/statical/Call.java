/*
 * Records a call's uid with its source range. Its debug output adds only the uid, with no line
 * separator, after the range line from Element.debugDump.
 */
package com.ellelia.xtest.cpp.util.coverage.statical;

import java.io.IOException;
import java.io.Writer;

public class Call extends Element
{
  private final int _uid;

  public Call( int uid, SourceRange start )
  {
    super( start );
    _uid = uid;
  }

  public int getUid()
  {
    return _uid;
  }
  
  /** {@inheritDoc} */
  @Override
  protected void debugDump0( Writer wr, int indentLevel ) throws IOException
  {
    writeIndent( wr, indentLevel );
    wr.write( "Uid:" + _uid );
  }
}
