package com.ellelia.xtest.coverage.internal.storage;

import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.internal.xml.ReadLocation;

import java.util.Map;

/**
 * Callback fed during statistics reading; implementations add each location's per-item metrics
 * into the supplied map, which is shared across calls.
 */
public interface IStatsInitListener {

  /**
   * Adds coverage statistics to stats maps.
   * @param sLocationRef location identifier
   * @param readLoc location
   * @param mapRegionStats stats map
   */
  public void readStatistics(
      final String sLocationRef,
      final ReadLocation readLoc,
      final Map<CoverableItem, CoverageMetric> mapRegionStats);
}
