/*
 * Bundles one location's coverage type id, location reference and hash with its static and dynamic
 * coverage info arrays. All fields are final and set once by the constructor. The arrays are
 * stored and returned as the same instances, so changes made through a caller's reference show in
 * every getter result.
 */
package com.ellelia.xtest.coverage;

import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;

public class LocationCoverageData {

  private final String _sCvgTypeId;
  private final String _sLocationRef;
  /**
   * The hash is taken as given by the caller and is not computed from the location reference here.
   */
  private final int _locationHash;
  private final IStaticCoverageInfo[] _staticInfos;
  private final IDynamicCoverageInfo[] _dynamicInfos;

  public LocationCoverageData( String sCvgTypeId, String sLocationRef, int locationHash, IStaticCoverageInfo[] staticInfos, IDynamicCoverageInfo[] dynamicInfos ) {
    _sCvgTypeId = sCvgTypeId;
    _sLocationRef = sLocationRef;
    _locationHash = locationHash;
    _staticInfos = staticInfos;
    _dynamicInfos = dynamicInfos;
  }

  public String getCvgTypeId() {
    return _sCvgTypeId;
  }

  public String getLocationRef() {
    return _sLocationRef;
  }

  public int getLocationHash() {
    return _locationHash;
  }

  public IStaticCoverageInfo[] getStaticInfos() {
    return _staticInfos;
  }

  public IDynamicCoverageInfo[] getDynamicInfos() {
    return _dynamicInfos;
  }
}
