/*
 * Splits one input's dynamic coverage data into one dynamic info per static coverage item. The
 * input records, per test case, covered element ids with or without the ids of the items that
 * covered them. The constructor gathers every element id and item id known to the static infos,
 * then validation prunes unknown ids from the input's own maps and logs each failure. convert then
 * walks the static infos, and for each one getResultsMap picks the matching elements per test
 * case, consuming the item-tagged entries it uses. When the input is an InputDynamicCoverageInfo,
 * its maps are reset at the end.
 */
package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.CoverageDynamicDataCache;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemsDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Converter of input dynamic coverage info to dynamic coverage infos attached to appropriate items
 */
public class DynamicInfoConverter {

  /**
   * Static infos walked by convert; each yields at most one dynamic info.
   */
  private final Collection<IStaticCoverageInfo> _staticInfos;
  /**
   * Union of element ids over all static infos; an element id absent here is dropped from the
   * input during validation.
   */
  private final Set<String> _coverableElementsIds = new HashSet<String>();
  /**
   * Ids of every static info's coverable item, used to drop unknown item ids from the item-tagged
   * data.
   */
  private final Set<String> _coverableItemsIds = new HashSet<String>();
  /**
   * Input data; its item-tagged map is pruned in place by validate and then consumed by
   * getResultsMap.
   */
  private final IItemsDynamicCoverageInfo _inputDynamicInfo;

  /**
   *  Covert and get list of dynamic info associated with items
   *  @param staticInfos static info for items
   *  @param itemsDynamicInfo input dynamic info containing elements and items data
   *  @return <code>List</code> of dynamic info associated with items
   */
  public static List<IDynamicCoverageInfo> convert( Collection<IStaticCoverageInfo> staticInfos,
                                                    IItemsDynamicCoverageInfo itemsDynamicInfo ) {
    // Validation runs inside the constructor, so the returned list is built from the pruned input.
    return new DynamicInfoConverter( staticInfos, itemsDynamicInfo ).convert();
  }

  private DynamicInfoConverter( Collection<IStaticCoverageInfo> staticInfos,
                                IItemsDynamicCoverageInfo inputDynamicInfo ) {
    _staticInfos = staticInfos;
    _inputDynamicInfo = inputDynamicInfo;
    // Both id sets must be complete before validate runs, since validate checks every id against
    // them.
    for( IStaticCoverageInfo info : staticInfos ) {
      _coverableElementsIds.addAll( info.getCoverableElementIds() );
      _coverableItemsIds.add( info.getCoverableItem().getId() );
    }
    validate( inputDynamicInfo );
  }

  private void validate( IItemsDynamicCoverageInfo inputDynamicInfo ) {
    // Shared flags, so the input header is logged once per converter and each failing test case
    // once.
    ValidationInfo validInfo = new ValidationInfo();

    Map<TestCaseIdentifier, Map<String, Object>> originalResultsMap = inputDynamicInfo.getCoveredElementsWithItemInfo();
    for( Map.Entry<TestCaseIdentifier, Map<String, Object>> resultsEntry : originalResultsMap.entrySet() ) {
      // Reset per test case so its identifier is logged again at its own first failure;
      // dynCvgInfoValid is never reset, so the input header prints only once.
      validInfo.testCaseInfoValid = true;
      TestCaseIdentifier tcId = resultsEntry.getKey();
      Map<String, Object> elementToItemMap = resultsEntry.getValue();
      
      // drop element ids that are not registered as coverable elements
      for( Iterator<String> elementIdsIter = elementToItemMap.keySet().iterator(); elementIdsIter.hasNext();) {
        String sElementId = elementIdsIter.next();
        if( !isElementIdValid( inputDynamicInfo, tcId, sElementId, validInfo ) ) {
          // Removing through the key set's iterator removes the whole mapping from the input's
          // map.
          elementIdsIter.remove();
        }
      }
      
      // drop item ids that are not registered as coverable items
      for( Iterator<Map.Entry<String, Object>> entriesIter = elementToItemMap.entrySet().iterator(); entriesIter.hasNext(); ) {
        Map.Entry<String, Object> entry = entriesIter.next();
        Object associatedItemIds = entry.getValue();
        // Elements with no item value have no item id to check.
        if( associatedItemIds == null ) {
          continue;
        }
        String elementId = entry.getKey();
        // A lone item id is stored as a String and several as a Set; a bad lone id drops the whole
        // element mapping, while a bad id inside a set removes only that id.
        if( associatedItemIds instanceof String ) {
          if( !isItemIdValid( inputDynamicInfo, tcId, elementId, (String)associatedItemIds, validInfo ) ) {
            entriesIter.remove();
          }
        } else {
          for( Iterator<String> associatedItemIdsIter = ((Set<String>)associatedItemIds).iterator(); associatedItemIdsIter.hasNext(); ) {
            String sItemId = associatedItemIdsIter.next();
            if( !isItemIdValid( inputDynamicInfo, tcId, elementId, sItemId, validInfo ) ) {
              associatedItemIdsIter.remove();
            }
          }
        }
      }
    }
  }

  /**
   * Mutable flags passed through the isXValid calls to logCvgDataAndTestCase.
   */
  private class ValidationInfo {
    boolean dynCvgInfoValid = true;
    boolean testCaseInfoValid = true;
  }

  /**
   *  Covert and get list of dynamic info associated with items
   *  @return <code>List</code> of dynamic info associated with items
   */
  public List<IDynamicCoverageInfo> convert() {
    List<IDynamicCoverageInfo> infos = new ArrayList<IDynamicCoverageInfo>();

    for( IStaticCoverageInfo info : _staticInfos ) {
      CoverableItem item = info.getCoverableItem();
      Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap = getResultsMap( _inputDynamicInfo, info );
      // A static info with no covered element in any test case yields no dynamic info, so the list
      // can be shorter than the static infos.
      if( !resultsMap.isEmpty() ) {
        DynamicCoverageInfo dynamicInfo = new DynamicCoverageInfo( _inputDynamicInfo.getTypeId(),
                                                                   _inputDynamicInfo.getInput(),
                                                                   item.getId(),
                                                                   resultsMap );
        
        // Every input attribute is copied onto each produced info.
        Set<String> attrNames = _inputDynamicInfo.getAttributeNames();
        for( String sAttrName : attrNames ) {
          dynamicInfo.addAttribute( sAttrName,  _inputDynamicInfo.getAttribute( sAttrName ) );
        }
        infos.add( dynamicInfo );
      }
    }
    
    // Runs only after every static info has been processed, because getResultsMap reads the
    // input's maps.
    if( _inputDynamicInfo instanceof InputDynamicCoverageInfo ) {
      ((InputDynamicCoverageInfo)_inputDynamicInfo).cleanResultsMap();
    }
    return infos;
  }

  private boolean isElementIdValid( IItemsDynamicCoverageInfo inputDynamicInfo,
                                    TestCaseIdentifier tcId,
                                    String sElementId,
                                    ValidationInfo validInfo ) {
    // Valid if any static info lists the id; it need not belong to the static info of a particular
    // item.
    if( _coverableElementsIds.contains( sElementId ) ) {
      return true;
    }

    // Logs the input and test case headers before the detail line, each only on its first failure.
    logCvgDataAndTestCase( inputDynamicInfo, tcId, validInfo );

    Logger.getLogger().warn( "        No coverable element registered with id: " + sElementId );
    return false;
  }

  private boolean isItemIdValid( IItemsDynamicCoverageInfo inputDynamicInfo,
                                 TestCaseIdentifier tcId,
                                 String elementId,
                                 String sItemId,
                                 ValidationInfo validInfo ) {
    // Checked against the union of all item ids, not against the items of the element's own static
    // info.
    if( _coverableItemsIds.contains( sItemId ) ) {
      return true;
    }

    logCvgDataAndTestCase( inputDynamicInfo, tcId, validInfo );

    Logger.getLogger().warn( "        Item: \"" + sItemId + "\" not associated with coverable element: " + elementId );
    return false;
  }

  private void logCvgDataAndTestCase( IItemsDynamicCoverageInfo inputDynamicInfo, TestCaseIdentifier tcId, ValidationInfo validInfo ) {
    // Example: two bad ids in test case T1 and one in T2 log the input line once, T1 once and T2
    // once, plus three detail warnings.
    if( validInfo.testCaseInfoValid ) {
      if( validInfo.dynCvgInfoValid ) {
        ITestableInput input = inputDynamicInfo.getInput();
        // File-based inputs are named by file location, others by name.
        String sInput = ( input instanceof IFileTestableInput ) ?
          ((IFileTestableInput)input).getFileLocation().toString() :
          input.getName();
        Logger.getLogger().warn( "Dynamic " + inputDynamicInfo.getTypeId()
          + " coverage data validation failed for input: " + sInput );
        validInfo.dynCvgInfoValid = false;
      }
      Logger.getLogger().warn( "    " + tcId );
      validInfo.testCaseInfoValid = false;
    }
  }

  /**
   * Get element-ids and item-ids sets associated with static coverage info and covered elements-ids and items-ids Maps from input dynamic coverage info.
   * Separate found static coverage info with item information from static coverage info without item information.
   * 
   * @param inputDynamicInfo input dynamic coverage info with covered elements/items info
   * @param staticInfo static coverage info
   * @return map of test cases to dynamic data of covered elements
   */
  private Map<TestCaseIdentifier, Collection<CoverageDynamicData>> getResultsMap(
          IItemsDynamicCoverageInfo inputDynamicInfo,
          IStaticCoverageInfo staticInfo ) {
    String cvgTypeId = inputDynamicInfo.getTypeId();
    Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap = new HashMap<TestCaseIdentifier, Collection<CoverageDynamicData>>();
    // Element ids found per test case in the item-tagged pass, kept to merge with the untagged
    // pass below.
    Map<TestCaseIdentifier, Collection<String>> itemElementIds = new HashMap<TestCaseIdentifier, Collection<String>>();
    
    // covered elementIds/itemIds with item information
    List<String> coverableElementIds = staticInfo.getCoverableElementIds();
    String sItemId = staticInfo.getCoverableItem().getId();
    TestCaseIdentifier testCaseId = null;
    Map<String, Object> coveredElementsMap = null;
    Collection<String> dynamicDatas = null;
    Object itemIds = null;
    Set<String> itemIdsSet = null;
    // Walks the input's live map through its iterator so that emptied test-case entries can be
    // removed from it.
    Iterator<Map.Entry<TestCaseIdentifier, Map<String, Object>>> entryIter = inputDynamicInfo.getCoveredElementsWithItemInfo().entrySet().iterator();
    while( entryIter.hasNext() ) {
      Map.Entry<TestCaseIdentifier, Map<String, Object>> entry = entryIter.next();
      testCaseId = entry.getKey();
      coveredElementsMap = entry.getValue();
      dynamicDatas = new HashSet<String>();
      for( String elementId : coverableElementIds ) {
        // Example: item A with elements 3 and 5, and test case map {3: "A", 5: {"A","B"}}. Element
        // 3 matches and its mapping is removed; A is removed from 5's set, leaving {"B"}; both 3
        // and 5 are collected.
        itemIds = coveredElementsMap.get(elementId);
        if( itemIds instanceof String ) {
          // A matching lone id is consumed by removing the element's mapping.
          if( itemIds.equals( sItemId ) ) {
            dynamicDatas.add( elementId );
            coveredElementsMap.remove( elementId );
          }
        } else {
          itemIdsSet = (Set<String>)itemIds;
          if( itemIdsSet == null ) {
            continue;
          }
          if( itemIdsSet.remove( sItemId ) ) {
            dynamicDatas.add( elementId );
          } 
          // A set left empty drops its element, even when this item's id was not in it.
          if( itemIdsSet.isEmpty() ) {
            coveredElementsMap.remove( elementId );
          }
        }
      }
      // A test case whose item-tagged elements are all consumed is removed from the input's map.
      if( coveredElementsMap.isEmpty() ) {
        entryIter.remove();
      }
      if( !dynamicDatas.isEmpty() ) {
        itemElementIds.put( testCaseId, dynamicDatas );
        // Element ids are handed to the cache together with the coverage type to build the dynamic
        // data.
        resultsMap.put( testCaseId, CoverageDynamicDataCache.getSortedDynamicDataForElemIds( dynamicDatas, cvgTypeId ) );
      }
    }
    
    // covered elementIds without item information
    Set<String> coveredElementsSet = null;
    // The untagged map is only read, never consumed, so an untagged element counts for every
    // static info that lists it.
    Map<TestCaseIdentifier, Set<String>> resultsMapWithoutItemIds = inputDynamicInfo.getCoveredElementsWithNoItemInfo();
    for( Map.Entry<TestCaseIdentifier, Set<String>> entry : resultsMapWithoutItemIds.entrySet() ) {
      testCaseId = entry.getKey();
      coveredElementsSet = entry.getValue();
      dynamicDatas = new HashSet<String>();
      for( String elementId : coverableElementIds ) {
        if( !coveredElementsSet.contains( elementId ) ) {
          continue;
        }
        dynamicDatas.add( elementId );
      }
  
      if( !dynamicDatas.isEmpty() ) {
        // Merges with the element ids found for the same test case in the item pass above.
        if( itemElementIds.containsKey( testCaseId ) ) {
          dynamicDatas.addAll( itemElementIds.get( testCaseId ) );
        }
        // Replaces the first-pass entry with the merged set; a test case with only tagged matches
        // keeps its first-pass entry.
        resultsMap.put( testCaseId, CoverageDynamicDataCache.getSortedDynamicDataForElemIds( dynamicDatas, cvgTypeId ) );
      }
    }

    // Keys are test cases with at least one matching element; an empty map means this item was not
    // covered.
    return resultsMap;
  }

}
