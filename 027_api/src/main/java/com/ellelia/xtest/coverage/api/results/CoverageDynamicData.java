package com.ellelia.xtest.coverage.api.results;

/**
 * A covered element, covered once.
 */
public class CoverageDynamicData {

  private final String _sCoverableElementId;

  /**
   * @param sCoverableElementId the id of the covered element
   */
  public CoverageDynamicData( String sCoverableElementId ) {
    _sCoverableElementId = sCoverableElementId;
  }

  /**
   * Returns the id of the covered element.
   */
  public String getCoverableElementId() {
    return _sCoverableElementId;
  }

  /**
   * Returns how many times the element was covered.
   */
  public int getCount() {
    // Always 1 here; ExtendedDynamicData overrides it with its own count.
    return 1;
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    }
    // getClass, not instanceof, so a base instance never equals an ExtendedDynamicData, even one
    // with count 1.
    if( obj == null || obj.getClass() != getClass() ) {
      return false;
    }
    CoverageDynamicData data = (CoverageDynamicData)obj;
    return getCount() == data.getCount()
      && (_sCoverableElementId == null ? data._sCoverableElementId == null : _sCoverableElementId.equals( data._sCoverableElementId ));
  }

  @Override
  public int hashCode() {
    // Includes getCount() so that it matches equals.
    return (_sCoverableElementId == null ? 0 : _sCoverableElementId.hashCode()) * 31 + getCount();
  }

  @Override
  public String toString() {
    return _sCoverableElementId;
  }

}
