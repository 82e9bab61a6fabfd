package com.ellelia.xtest.coverage.api.results;

import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Map;
import java.util.Set;

/**
 * The coverage collected for many coverable items of a testable input.
 */
public interface IItemsDynamicCoverageInfo extends IDynamicCoverageInfo {

  /**
   * Returns, by test case, the ids of the covered elements whose item is not known.
   */
  public Map<TestCaseIdentifier, Set<String>> getCoveredElementsWithNoItemInfo();

  /**
   * Returns, by test case, the covered elements with the id (a String) or ids (a Set of Strings)
   * of their items.
   */
  public Map<TestCaseIdentifier, Map<String, Object>> getCoveredElementsWithItemInfo();

}
