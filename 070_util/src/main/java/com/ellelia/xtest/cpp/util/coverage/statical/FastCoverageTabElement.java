/*
 * Immutable record that locates one coverage section of a function by offset and size. Nothing
 * here reads that data or interprets the offset and size further.
 */
package com.ellelia.xtest.cpp.util.coverage.statical;

/**
 * Function id, type, offset and size of one coverage section; the type is one of the constants
 * below, numbered from 1.
 */
public class FastCoverageTabElement
{
  private final String _funcId;
  private final int _coverageType;
  private final int _offset;
  private final int _size;

  /**
   * These are the values getCoverageType can return, 1 to 9. The constructor accepts any int
   * without checking it against them.
   */
  public final static int FUNCTION_COVERAGE = 1;
  public final static int STATEMENT_COVERAGE = 2;
  public final static int LINE_COVERAGE = 3;
  public final static int BLOCK_COVERAGE = 4;
  public final static int PATH_COVERAGE = 5;
  public final static int DECISION_COVERAGE = 6;
  public final static int SIMPLE_CONDITION_COVERAGE = 7;
  public final static int MCDC_COVERAGE = 8;
  public final static int CALL_COVERAGE = 9;

  public FastCoverageTabElement( String funcId, int coverageType, int offset, int size )
  {
    _funcId = funcId;
    _coverageType = coverageType;
    _offset = offset;
    _size = size;
  }

  public final String getFuncId()
  {
    return _funcId;
  }

  public final int getCoverageType()
  {
    return _coverageType;
  }

  public final int getOffset()
  {
    return _offset;
  }

  public final int getSize()
  {
    return _size;
  }
}
