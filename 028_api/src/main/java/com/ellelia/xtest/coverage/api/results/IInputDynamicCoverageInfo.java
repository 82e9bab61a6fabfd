/*
 * Declares a dynamic coverage type whose results are grouped per test case, given static coverage
 * info.
 */
package com.ellelia.xtest.coverage.api.results;

import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.Map;

public interface IInputDynamicCoverageInfo extends IDynamicCoverageInfo {


  /**
   * Each test case identifier maps to a collection of its dynamic coverage data.
   */
  Map<TestCaseIdentifier, Collection<CoverageDynamicData>> getResultsMap(IStaticCoverageInfo sci);


}
