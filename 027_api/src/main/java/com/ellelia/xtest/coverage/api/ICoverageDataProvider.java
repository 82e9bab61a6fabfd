package com.ellelia.xtest.coverage.api;

import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;

import java.util.List;

/**
 * Gives the coverage data of one coverage type of a session.
 */
public interface ICoverageDataProvider {

  /**
   * Returns the static coverage infos of the given locations.
   */
  public List<IStaticCoverageInfo> getStaticInfos( List<ILocationDescriptor> locations );

}
