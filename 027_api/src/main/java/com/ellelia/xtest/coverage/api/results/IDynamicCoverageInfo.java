package com.ellelia.xtest.coverage.api.results;

import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.Map;

/**
 * The coverage collected for a testable input, by test case.
 */
public interface IDynamicCoverageInfo extends ICoverageInfo {

  /**
   * Returns the covered elements by test case.
   */
  public Map<TestCaseIdentifier, Collection<CoverageDynamicData>> getResultsMap();

}
