/*
 * Holds one condition of a decision: the decision id, a local id, a previous id and six flag bits,
 * plus the source range kept by Element. Four getters report which outcome of this condition ends
 * the decision and with which result. Two more report the MCDC optimization bits. Function stores
 * these objects by a unique id.
 */
package com.ellelia.xtest.cpp.util.coverage.statical;

import java.io.IOException;
import java.io.Writer;

public class Condition extends Element
{
  private final int _decisionId;
  private final int _localId;
  private final int _prevId;
  private final int _flags;

  /**
   * Each flag uses one bit, bits 0 to 5. For example, flags = 9 (binary 1001) makes
   * getFalseEndsDecisionWithFalse and getTrueEndsDecisionWithTrue return true and the other four
   * return false.
   */
  private static final int _FALSE_ENDS_DECISION_WITH_FALSE_FLAG = 1 << 0;
  private static final int _FALSE_ENDS_DECISION_WITH_TRUE_FLAG = 1 << 1;
  private static final int _TRUE_ENDS_DECISION_WITH_FALSE_FLAG = 1 << 2;
  private static final int _TRUE_ENDS_DECISION_WITH_TRUE_FLAG = 1 << 3;
  private static final int _OPTYMALIZED_MCDC_FALSE_FLAG = 1 << 4;
  private static final int _OPTYMALIZED_MCDC_TRUE_FLAG = 1 << 5;

  public Condition( int decisionId, int localId, int prevId, int flags, SourceRange start )
  {
    super( start );
    _decisionId = decisionId;
    _localId = localId;
    _prevId = prevId;
    _flags = flags;
  }

  public int getDecisionId()
  {
    return _decisionId;
  }

  public int getLocalId()
  {
    return _localId;
  }

  public int getPrevId()
  {
    return _prevId;
  }

  public boolean getFalseEndsDecisionWithFalse()
  {
    return ( _flags & _FALSE_ENDS_DECISION_WITH_FALSE_FLAG ) != 0;
  }

  public boolean getFalseEndsDecisionWithTrue()
  {
    return ( _flags & _FALSE_ENDS_DECISION_WITH_TRUE_FLAG ) != 0;
  }

  public boolean getTrueEndsDecisionWithFalse()
  {
    return ( _flags & _TRUE_ENDS_DECISION_WITH_FALSE_FLAG ) != 0;
  }

  public boolean getTrueEndsDecisionWithTrue()
  {
    return ( _flags & _TRUE_ENDS_DECISION_WITH_TRUE_FLAG ) != 0;
  }

  /**
   * @return <code>true</code> if there is MCDC optimization for the case where current condition has false outcome.
   */
  public boolean isOptymalizedMcdcFalse()
  {
    return ( _flags & _OPTYMALIZED_MCDC_FALSE_FLAG ) != 0;
  }

  /**
   * @return <code>true</code> if there is MCDC optimization for the case where current condition has true outcome.
   */
  public boolean isOptymalizedMcdcTrue()
  {
    return ( _flags & _OPTYMALIZED_MCDC_TRUE_FLAG ) != 0;
  }

  /** {@inheritDoc} */
  @Override
  protected void debugDump0( Writer wr, int indentLevel ) throws IOException
  {
    // This writes only the decision id and local id after the range from Element.debugDump. The
    // previous id and the flags are left out.
    writeIndent( wr, indentLevel );
    wr.write( "DecisionId:" + _decisionId );
    wr.write( "LocalId:" + _localId );
  }
}
