package com.ellelia.xtest.coverage.internal.storage;

import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;

import java.util.List;
import java.util.Map;

/**
 * Interface represents coverage data.
 *
 */
public interface ICoverageData {

  /**
   * @return {@code Map(locRef -> [IStaticCoverageInfo])}
   */
  public Map<String, List<IStaticCoverageInfo>> getStaticCoverage();

  /**
   * @return {@code Map(locRef -> [IDynamicCoverageInfo])}
   */
  public Map<String, List<IDynamicCoverageInfo>> getDynamicCoverage();
}
