package com.ellelia.xtest.coverage.factories;

import com.ellelia.xtest.coverage.api.results.ICoverageInfo;

import java.util.Map;

/**
 * Interface for storage class which handles coverage data of some coverage type and there is set the map for obtaining
 * coverage items refs from coverage ids.
 */
public interface ICoverageInfoXmlStorageV2<T extends ICoverageInfo> extends ICoverageInfoXmlStorage<T> {

  /**
   * The map should map coverage ids to coverage items refs.
   * @param idItemRefMap the map containing mapping of coverage ids to coverage items refs
   */
  public void setIdItemRefMap(Map<String, String> idItemRefMap);
}
