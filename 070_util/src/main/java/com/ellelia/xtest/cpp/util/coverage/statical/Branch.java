/*
 * Immutable pair of a decision id and a result block id. Unlike the other elements, it has no
 * source range.
 */
package com.ellelia.xtest.cpp.util.coverage.statical;

public class Branch
{
  private final int _decisionId;
  private final int _resultBlockId;

  public Branch( int decisionId, int resultBlockId )
  {
    _decisionId = decisionId;
    _resultBlockId = resultBlockId;
  }

  public int getDecisionId()
  {
    return _decisionId;
  }

  public int getResultBlockId()
  {
    return _resultBlockId;
  }
}
