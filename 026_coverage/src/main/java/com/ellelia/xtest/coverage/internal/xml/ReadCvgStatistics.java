package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.results.CoverableItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each coverable item to a CoverageMetric for one covered location, tied to that location's
 * metadata.
 */
public class ReadCvgStatistics {

  private final CoveredLocMetadata _cvgMetadata;
  private Map<CoverableItem, CoverageMetric> _statisticsMap = null;
  
  public ReadCvgStatistics( CoveredLocMetadata cvgMetadata ) {
    _cvgMetadata = cvgMetadata;
    _statisticsMap = new HashMap<CoverableItem, CoverageMetric>();
  }
  
  /**
   * Calls with a negative count are dropped and leave any earlier entry in place; a valid call
   * replaces the item's entry. For example, tot=10 and num=7 stores CoverageMetric(7, 10,
   * isRuntime), because the constructor takes the covered count first.
   */
  public void updateStatistics( CoverableItem item, int tot, int num, boolean isRuntime ) {
    if( num < 0 || tot < 0 ) {
      return;
    }
    CoverageMetric cvgInfo = new CoverageMetric( num, tot, isRuntime );
    _statisticsMap.put( item, cvgInfo );
  }
  
  public Map<CoverableItem, CoverageMetric> getStatistics() {
    return _statisticsMap;
  }

  CoveredLocMetadata getMetadata() {
    return _cvgMetadata;
  }

}
