package com.ellelia.xtest.coverage.api;

import com.ellelia.xtest.common.api.ILocationInfo;
import com.ellelia.xtest.coverage.api.results.CoverableItem;

/**
 * A coverable at a location (a file or an item in a file).
 */
public interface ILocationCoverable extends ICoverable {

  /**
   * Returns the location of this coverable.
   */
  public ILocationInfo getLocationInfo();

  /**
   * Returns the display name of the location.
   */
  public String getLocationName();

  /**
   * Returns the coverable item in the location, or <code>null</code> for the whole location.
   */
  public CoverableItem getItem();

}
