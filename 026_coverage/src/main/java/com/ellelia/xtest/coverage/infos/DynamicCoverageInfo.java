package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Simple implementation of {@link IItemDynamicCoverageInfo}.
 */
public class DynamicCoverageInfo implements IItemDynamicCoverageInfo {
  private final String _cvgTypeId;
  private final ITestableInput _testableInput;
  private final String _sCoverableItemId;
  /**
   * Stored as passed in and returned by getResultsMap as the same instance. Changes made through
   * either reference are seen by both.
   */
  private final Map<TestCaseIdentifier, Collection<CoverageDynamicData>> _resultsMap;
  private final Map<String, String> _attributes;

  /**
   * Default constructor for {@link DynamicCoverageInfo}.
   * @param cvgTypeId coverage type identifier.
   * @param testableInput related testable input for this coverage info.
   * @param sCoverableItemId coverable item identifier tied with this coverage info.
   * @param resultsMap mapping from {@link TestCaseIdentifier} to collection of
   * {@link CoverageDynamicData}. The collection is made of {@link CoverageDynamicData}
   * tied with {@code cvgTypeId} coverage type for this given test case.
   */
  public DynamicCoverageInfo(String cvgTypeId,
                             ITestableInput testableInput,
                             String sCoverableItemId,
                             Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap) {
    _cvgTypeId = cvgTypeId;
    _testableInput = testableInput;
    _sCoverableItemId = sCoverableItemId;
    _resultsMap = resultsMap;
    // Synchronized map so attributes can be added and read from several threads.
    _attributes = Collections.synchronizedMap(new HashMap<String, String>());
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo#getTypeId()
   */
  @Override
  public String getTypeId() {
    return _cvgTypeId;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo#getInput()
   */
  @Override
  public ITestableInput getInput() {
    return _testableInput;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo#getResultsMap()
   */
  @Override
  public Map<TestCaseIdentifier, Collection<CoverageDynamicData>> getResultsMap() {
    return _resultsMap;
  }

  /**
   * @return null.
   */
  @Override
  public String getMessage() {
    // Dynamic infos of this type always report no message.
    return null;
  }

  @Override
  public void addAttribute(String sName, String sValue) {
    _attributes.put(sName, sValue);
  }

  @Override
  public Set<String> getAttributeNames() {
    synchronized (_attributes) {
      // copy under the map's lock so concurrent modification cannot break iteration
      return new HashSet<String>(_attributes.keySet());
    }
  }

  @Override
  public String getAttribute(String sName) {
    return _attributes.get(sName);
  }

  @Override
  public String getCoverableItemId() {
    return _sCoverableItemId;
  }
}
