package com.ellelia.xtest.coverage.api;

/**
 * A coverage metric: the number of covered elements out of the total number of coverable
 * elements.
 */
public class CoverageMetric {

  private final int     _iNum;
  private final int     _iTotal;
  private final boolean _bRuntime;

  /**
   * Creates an empty metric (0 of 0).
   */
  public CoverageMetric() {
    this( 0, 0 );
  }

  /**
   * @param iNum the number of covered elements
   * @param iTotal the number of coverable elements
   */
  public CoverageMetric( int iNum, int iTotal ) {
    this( iNum, iTotal, false );
  }

  /**
   * @param iNum the number of covered elements
   * @param iTotal the number of coverable elements
   * @param bRuntime whether the metric includes coverage of elements known only at run time
   */
  public CoverageMetric( int iNum, int iTotal, boolean bRuntime ) {
    _iNum = iNum;
    _iTotal = iTotal;
    _bRuntime = bRuntime;
  }

  /**
   * Returns the number of covered elements.
   */
  public int getNum() {
    return _iNum;
  }

  /**
   * Returns the number of coverable elements.
   */
  public int getTotal() {
    return _iTotal;
  }

  /**
   * Returns whether the metric includes coverage of elements known only at run time.
   */
  public boolean isRuntime() {
    return _bRuntime;
  }

  @Override
  public boolean equals( Object obj ) {
    // instanceof, so a subclass with equal fields is equal too.
    if( !(obj instanceof CoverageMetric) ) {
      return false;
    }
    CoverageMetric metric = (CoverageMetric)obj;
    return _iNum == metric._iNum && _iTotal == metric._iTotal && _bRuntime == metric._bRuntime;
  }

  @Override
  public int hashCode() {
    // 3 of 10 with runtime gives (31*3+10)*2+1 = 207. The flag only toggles the lowest bit.
    return (31 * _iNum + _iTotal) * 2 + (_bRuntime ? 1 : 0);
  }

  @Override
  public String toString() {
    // The runtime flag is left out, so 3/10 prints the same with or without it.
    return _iNum + "/" + _iTotal; //$NON-NLS-1$
  }

}
