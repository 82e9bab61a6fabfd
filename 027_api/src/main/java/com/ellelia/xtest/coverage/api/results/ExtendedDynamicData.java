package com.ellelia.xtest.coverage.api.results;

/**
 * A covered element with the number of times it was covered.
 */
public class ExtendedDynamicData extends CoverageDynamicData {

  private final int _iCount;

  /**
   * @param sCoverableElementId the id of the covered element
   * @param iCount how many times the element was covered
   */
  public ExtendedDynamicData( String sCoverableElementId, int iCount ) {
    super( sCoverableElementId );
    _iCount = iCount;
  }

  @Override
  public int getCount() {
    // equals and hashCode in the base class call this, so they account for the count.
    return _iCount;
  }

  @Override
  public String toString() {
    // For example, "e7*3".
    return super.toString() + '*' + _iCount;
  }

}
