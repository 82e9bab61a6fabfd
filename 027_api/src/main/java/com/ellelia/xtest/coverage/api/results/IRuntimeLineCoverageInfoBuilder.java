package com.ellelia.xtest.coverage.api.results;

import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

/**
 * Builds line coverage infos of lines known only at run time.
 */
public interface IRuntimeLineCoverageInfoBuilder extends ICoverageInfoBuilder {

  /**
   * Adds coverable lines.
   */
  public void addRuntimeCoverableLines( Iterable<Integer> lines );

  /**
   * Adds lines covered by a test case.
   */
  public void addRuntimeCoveredLines( TestCaseIdentifier testCaseId, Iterable<Integer> lines );

}
