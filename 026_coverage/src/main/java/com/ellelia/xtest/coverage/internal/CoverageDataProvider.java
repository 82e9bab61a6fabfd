/*
 * Adapts a CoverageStatisticsManager to the ICoverageDataProvider interface for a single coverage
 * type. The constructor fixes the manager and type id, and each getStaticInfos call forwards the
 * requested locations with that id to CoverageUtil.getStaticInfos.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.api.ICoverageDataProvider;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;

import java.util.List;

/**
 * Default implementation of <code>ICoverageDataProvider</code> which obtains static coverage
 * information of one coverage type from a {@link CoverageStatisticsManager}.
 */

public class CoverageDataProvider implements ICoverageDataProvider {

  private final CoverageStatisticsManager _statsManager;
  /**
   * Set once in the constructor, so every lookup through this instance is limited to this coverage
   * type.
   */
  private final String _sCvgTypeId;
  
  public CoverageDataProvider( CoverageStatisticsManager statsManager, String sCvgTypeId ){
    _statsManager = statsManager;
    _sCvgTypeId = sCvgTypeId;
  }

  @Override
  public List<IStaticCoverageInfo> getStaticInfos(List<ILocationDescriptor> locations){
    return CoverageUtil.getStaticInfos( _statsManager, locations, _sCvgTypeId );
  }  

}
