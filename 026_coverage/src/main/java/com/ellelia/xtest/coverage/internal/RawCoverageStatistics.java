/*
 * Keeps per-location coverage maps (coverable to metric) and derives one aggregate metric over all
 * of them, cached until the next update. updateStatistics replaces a location's map, or removes it
 * when given null, and drops the cache. getRawStatistics rebuilds the cache on demand by summing
 * totals and covered counts. initStatistics copies every location's entries into a caller's map.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.ICoverable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class RawCoverageStatistics
{
  /**
   * A synchronized map; initStatistics and initStats iterate it while holding its lock, as
   * Collections.synchronizedMap requires for its views.
   */
  private final Map<String, Map<ICoverable, CoverageMetric>> _statistics;
  /**
   * Cached aggregate; null means it must be recomputed.
   */
  private CoverageMetric _rawStatistics;

  RawCoverageStatistics() {
    _statistics = Collections.synchronizedMap( new HashMap<>() );
    _rawStatistics = null;
  }

  void updateStatistics( String sLocationRef, Map<ICoverable, CoverageMetric> statistics )
  {
    if( statistics != null ) {
      _statistics.put( sLocationRef, statistics );
    }
    else {
      _statistics.remove( sLocationRef );
    }
    // For example, locations with 3 of 4 and 1 of 2 covered give 4 of 6 on the next
    // getRawStatistics call.
    resetStats();
  }

  CoverageMetric getRawStatistics()
  {
    if( _rawStatistics == null ) {
      initStats();
    }
    return _rawStatistics;
  }

  /**
   * Initialize cvgStatistics map
   * @param cvgStatistics - coverage statistics
   */
  void initStatistics( Map<ICoverable, CoverageMetric> cvgStatistics )
  {
    synchronized( _statistics ) {
    Iterator<Map.Entry<String, Map<ICoverable,CoverageMetric>>> statsIter = _statistics.entrySet().iterator();
    while( statsIter.hasNext() ) {
      Map.Entry<String, Map<ICoverable,CoverageMetric>> entry = statsIter.next();
      Map<ICoverable,CoverageMetric> locationStats = entry.getValue();
      Iterator<Map.Entry<ICoverable, CoverageMetric>> locationStatsIter = locationStats.entrySet().iterator();
      while( locationStatsIter.hasNext() ) {
        Map.Entry<ICoverable, CoverageMetric> locationStatsEntry = locationStatsIter.next();
        ICoverable coverable = locationStatsEntry.getKey();
        // A coverable present in several locations ends up with the metric from the location
        // iterated last.
        cvgStatistics.put( coverable, locationStatsEntry.getValue() );
      }
    }
    }
  }

  private void resetStats()
  {
    _rawStatistics = null;
  }

  private void initStats()
  {
    int total = 0;
    int covered = 0;
    boolean hasRuntime = false;
    synchronized( _statistics ) {
    Iterator<Map<ICoverable, CoverageMetric>> fileStatsIter = _statistics.values().iterator();
    while( fileStatsIter.hasNext() ) {
      Map<ICoverable, CoverageMetric> fileStats = fileStatsIter.next();
      // Becomes true if any coverable in any location counts as runtime per
      // CoverageUtil.isRuntime.
      hasRuntime |= fileStats.keySet().stream().anyMatch( CoverageUtil::isRuntime );
      for( Iterator<CoverageMetric> elemStatsIter = fileStats.values().iterator(); elemStatsIter.hasNext(); ) {
        CoverageMetric cvgInfo = elemStatsIter.next();
        total += cvgInfo.getTotal();
        covered += cvgInfo.getNum();
      }
    }
    }
    // With no locations stored this yields 0 covered of 0 total, with no runtime.
    _rawStatistics = new CoverageMetric( covered, total, hasRuntime );
  }
}
