package com.ellelia.xtest.coverage.factories;

import com.ellelia.xtest.coverage.api.results.ICoverageInfo;

import java.util.Map;

/**
 * Interface for reader class which reads coverage data of some coverage type and there is set the map for obtaining
 * coverage items ids from character refs.
 */
public interface ICoverageInfoSAXReaderV2<T extends ICoverageInfo> extends ICoverageInfoSAXReader<T> {
  
  /**
   * Set items ref to id map needed for reading dynamic or static coverage info.
   * @param idRefMap the ref to id map to set
   */
  public void setItemRefIdMap( Map<String, String> idRefMap );
}
