package com.ellelia.xtest.coverage.api.results;

import java.util.List;

/**
 * The coverable elements of a coverable item of a testable input.
 */
public interface IStaticCoverageInfo extends ICoverageInfo {

  /**
   * Returns the coverable item.
   */
  public CoverableItem getCoverableItem();

  /**
   * Returns whether the item counts in the coverage metrics.
   */
  public boolean affectsMetrics();

  /**
   * Returns the ids of the coverable elements.
   */
  public List<String> getCoverableElementIds();

  /**
   * Returns the number of coverable elements.
   */
  public int getElementCount();

  /**
   * Returns the coverable elements.
   */
  public List<ICoverableElement> getCoverableElements();

  /**
   * Returns the coverable elements with the given id.
   */
  public List<ICoverableElement> getCoverableElements( String sId );

}
