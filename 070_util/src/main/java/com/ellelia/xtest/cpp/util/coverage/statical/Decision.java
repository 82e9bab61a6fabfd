/*
 * Describes one decision: its id, true branch id, condition count and optimization flag, plus its
 * source range. When two definitions of a function are checked, Function.hasConflicts compares the
 * range and the condition count.
 */
package com.ellelia.xtest.cpp.util.coverage.statical;

import java.io.IOException;
import java.io.Writer;

public class Decision extends Element
{
  private final int _id;
  private final int _trueBranchId;
  private final int _conditionsNo;
  private final boolean _optymalizedDecision;

  public Decision( int id, int trueBranchId, int conditionsNo, boolean optymalizedDecision, SourceRange start )
  {
    super( start );
    _id = id;
    _trueBranchId = trueBranchId;
    _conditionsNo = conditionsNo;
    _optymalizedDecision = optymalizedDecision;
  }

  public int getId()
  {
    return _id;
  }

  public int getTrueBranchId()
  {
    return _trueBranchId;
  }

  public int getFalseBranchId()
  {
    // The false branch id is always the next id after the true one. A true branch id of 7 gives 8,
    // while 0 gives 0 rather than 1.
    return _trueBranchId != 0 ? _trueBranchId + 1 : 0;
  }

  public boolean isOptymalizedDecision()
  {
    return _optymalizedDecision;
  }

  public int getConditionsNo()
  {
    return _conditionsNo;
  }

  /** {@inheritDoc} */
  @Override
  protected void debugDump0( Writer wr, int indentLevel ) throws IOException
  {
    writeIndent( wr, indentLevel );
    wr.write( "trueBranchId:" + _trueBranchId );
    wr.write( "conditionsNo:" + _conditionsNo );
    wr.write( "optymalizedDecision:" + _optymalizedDecision );
  }
}
