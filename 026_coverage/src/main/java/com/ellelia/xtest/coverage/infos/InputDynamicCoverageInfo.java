package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.CoverageDynamicDataCache;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.IItemsDynamicCoverageInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *  Basic implementation of IItemsDynamicCoverageInfo
 */
public class InputDynamicCoverageInfo implements IItemsDynamicCoverageInfo {

  /**
   * Each coverable element maps to one item id String, or to a Set<String> once two different item
   * ids have covered it.
   */
  private final String _cvgTypeId;
  private final ITestableInput _testableInput;
  private final Map<String, String> _attributes;
  /**
   * Not final so cleanResultsMap can swap in new empty maps instead of clearing them.
   */
  private Map<TestCaseIdentifier, Set<String>> _resultsMapWithoutItemIds;
  private Map<TestCaseIdentifier, Map<String, Object>> _resultsMapWithItemIds;

  /**
   *  Constructor
   *  @param cvgTypeId ID of coverage type
   *  @param testableInput input for which coverage data will be set
   */
  public InputDynamicCoverageInfo( String cvgTypeId, ITestableInput testableInput ) {
    _cvgTypeId = cvgTypeId;
    _testableInput = testableInput;
    _attributes = Collections.synchronizedMap( new HashMap<String, String>() );
    _resultsMapWithoutItemIds = new HashMap<TestCaseIdentifier, Set<String>>();
    _resultsMapWithItemIds = new HashMap<TestCaseIdentifier, Map<String, Object>>();
  }

  /**
   *  Constructor
   *  @param cvgTypeId ID of coverage type
   *  @param testableInput input for which coverage data will be set
   *  @param resultsMapWithoutItemIds coverage data mapped to test cases
   *  @param resultsMapWithItemIds coverage data mapped to test cases
   */
  public InputDynamicCoverageInfo( String cvgTypeId,
                             ITestableInput testableInput,
                             Map<TestCaseIdentifier, Set<String>> resultsMapWithoutItemIds,
                             Map<TestCaseIdentifier, Map<String, Object>> resultsMapWithItemIds ) {
    _cvgTypeId = cvgTypeId;
    _testableInput = testableInput;
    _attributes = Collections.synchronizedMap( new HashMap<String, String>() );
    // The caller's maps are stored as they are, so the converter's pruning also changes them.
    _resultsMapWithoutItemIds = resultsMapWithoutItemIds;
    _resultsMapWithItemIds = resultsMapWithItemIds;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public String getTypeId() {
    return _cvgTypeId;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public ITestableInput getInput() {
    return _testableInput;
  }

  /**
   *  Get dynamic data of covered elements mapped to test cases.
   *  @return dynamic data of covered elements per test case
   */
  public Map<TestCaseIdentifier, Collection<CoverageDynamicData>> getResultsMap() {
    // Entries with and without item info for the same test case go into one list, and an element
    // present in both is added twice.
    Map<TestCaseIdentifier, Collection<CoverageDynamicData>> result = new HashMap<TestCaseIdentifier, Collection<CoverageDynamicData>>();
    
    // covered elements without item info
    for( Map.Entry<TestCaseIdentifier, Set<String>> entry : _resultsMapWithoutItemIds.entrySet() ) {
      Set<String> coveredElements = entry.getValue();
      Collection<CoverageDynamicData> dynamicDatas = new ArrayList<CoverageDynamicData>( coveredElements.size() );
      result.put( entry.getKey(), dynamicDatas );
      for( String elementId : coveredElements ) {
        dynamicDatas.add( CoverageDynamicDataCache.getWeakDynamicData( elementId ) );
      }
    }
    
    // covered elements with item info
    for( Map.Entry<TestCaseIdentifier, Map<String, Object>> entry : _resultsMapWithItemIds.entrySet() ) {
      Map<String, Object> value = entry.getValue();
      // Only element ids count here; the item ids stored as values are ignored.
      Set<String> coveredElements = value.keySet();
      Collection<CoverageDynamicData> dynamicDatas = result.get( entry.getKey() );
      if( dynamicDatas == null ) {
        dynamicDatas = new ArrayList<CoverageDynamicData>( coveredElements.size() );
        result.put( entry.getKey(), dynamicDatas );
      }
      for( String elementId : coveredElements ) {
        dynamicDatas.add( CoverageDynamicDataCache.getWeakDynamicData( elementId ) );
      }
    }
    
    return result;
  }

  /**
   *  @return always <code>null</code>
   */
  public String getMessage() {
    return null;
  }
  
  /** 
   *  Add an attribute to this coverage info.
   *  @param sName attribute name
   *  @param sValue attribute value
   */
  public void addAttribute( String sName, String sValue ) {
    _attributes.put( sName, sValue );
  }
  
  /**
   *  {@inheritDoc}
   */
  @Override
  public Set<String> getAttributeNames() {
    // Locks the synchronized map while copying it, because iterating its key set needs the map's
    // own lock.
    synchronized( _attributes ) {
      return new HashSet<String>( _attributes.keySet() );
    }
  }
  
  /**
   *  {@inheritDoc}
   */
  @Override
  public String getAttribute( String sName ) {
    return _attributes.get( sName );
  }

  /**
   * Clean Maps used while creating dynamic coverage info.
   */
  void cleanResultsMap() {
    // Replaces rather than clears, so maps passed to the constructor keep their content.
    _resultsMapWithoutItemIds = new HashMap<TestCaseIdentifier, Set<String>>();
    _resultsMapWithItemIds = new HashMap<TestCaseIdentifier, Map<String, Object>>();
  }
  
  /**
   *  Add the information about coverable element covered by the test case
   *  @param testCaseId the ID of test case
   *  @param sItemId ID of coverable item covering the element, or <code>null</code>
   *  @param elementId ID of coverable element covered by the test case
   */
  public void addCoveredElement( TestCaseIdentifier testCaseId, String sItemId, String elementId ) {
    // A null item id records the element in the map without item info.
    if( sItemId == null ) {
      final Set<String> coveredElementsWithoutItemIds = getCoveredElementsWithoutItemIds( testCaseId );
      coveredElementsWithoutItemIds.add( elementId );
      return;
    }
    final Map<String, Object> coveredElementsWithItemIds = getCoveredElementsWithItemIds( testCaseId );
    Object itemIds = coveredElementsWithItemIds.get( elementId );
    
    if( itemIds == null ) {
      coveredElementsWithItemIds.put( elementId, sItemId );
    } else if( itemIds instanceof String ) {
      // The first item id is stored as a plain String; a Set is created only when a second,
      // different id arrives, e.g. "A" then "B" gives {"A","B"} and "A" twice stays "A".
      if( !itemIds.equals( sItemId ) ) {
        Set<String> itemIdsSet = new HashSet<String>();
        itemIdsSet.add( (String)itemIds );
        itemIdsSet.add( sItemId );
        coveredElementsWithItemIds.put( elementId, itemIdsSet );
      }
    } else {
      ((Set<String>)itemIds).add( sItemId );
    }
  }

  @Override
  public Map<TestCaseIdentifier, Set<String>> getCoveredElementsWithNoItemInfo() {
    return _resultsMapWithoutItemIds;
  }

  @Override
  public Map<TestCaseIdentifier, Map<String, Object>> getCoveredElementsWithItemInfo() {
    return _resultsMapWithItemIds;
  }

  /**
   * Return Map of element-id and "covered-by" item-ids associated with test case.
   * 
   * @param testCaseId test case
   * @return element-id and "covered-by" item-ids.
   * When no covered elements are associated with test case, then new Map is created.
   */
  private Map<String, Object> getCoveredElementsWithItemIds( TestCaseIdentifier testCaseId ) {
    Map<String, Object> coveredElements = _resultsMapWithItemIds.get( testCaseId );
    if( coveredElements == null ) {
      coveredElements = new HashMap<String, Object>();
      // The key stored is the weak form of the identifier, while the lookup above uses the
      // argument.
      _resultsMapWithItemIds.put( CoverageUtil.getWeakTestCaseIdentifier( testCaseId ), coveredElements );
    }
    return coveredElements;
  }

  /**
   * Return Set of element-ids associated with test case.
   * 
   * @param testCaseId test case
   * @return element-ids.
   * When no covered elements are associated with test case, then new Set is created.
   */
  private Set<String> getCoveredElementsWithoutItemIds( TestCaseIdentifier testCaseId ) {
    Set<String> coveredElements = _resultsMapWithoutItemIds.get( testCaseId );
    if( coveredElements == null ) {
      coveredElements = new HashSet<String>();
      _resultsMapWithoutItemIds.put( CoverageUtil.getWeakTestCaseIdentifier( testCaseId ), coveredElements );
    }
    return coveredElements;
  }

}
