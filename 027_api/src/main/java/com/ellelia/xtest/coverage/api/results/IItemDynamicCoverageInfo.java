package com.ellelia.xtest.coverage.api.results;

/**
 * The coverage collected for one coverable item.
 */
public interface IItemDynamicCoverageInfo extends IDynamicCoverageInfo {

  /**
   * Returns the id of the coverable item.
   */
  public String getCoverableItemId();

}
