/*
 * Carries everything one coverage import needs: the coverage type id, the location ref and its
 * matched refs, the session tag, the merge strategy, and the static and dynamic coverage info
 * lists. The constructor stores all values as given, and either info list may be null. The info
 * getters turn a null list into an empty one, so callers can always iterate. Test case ids are
 * collected from the dynamic infos' result maps on the first call and cached after that.
 */
package com.ellelia.xtest.coverage;

import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.internal.xml.MatchedLocation;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Structure to hold all stuff needed for importing coverage data in a ICoverageInfo iterator.
 */
public class ImportCoverageData {

  private final String _sCoverageTypeId;
  private final String _sLocationRef;
  private final Collection<String> _matchedLocationRefs;
  private final String _sSessionTag;
  private final MatchedLocation.MergeStrategy _mergeStrategy;
  private final List<IStaticCoverageInfo> _staticInfos;
  private final List<IDynamicCoverageInfo> _dynamicInfos;

  /**
   * Not final: null means not yet computed, and getTestCaseIds fills it on first use.
   */
  private Set<TestCaseIdentifier> _testCaseIds;

  /**
   * Create data instance.
   */
  public ImportCoverageData( String sCoverageTypeId, String sLocationRef, Collection<String> matchedLocationRefs, String sSessionTag,
      MatchedLocation.MergeStrategy mergeStrategy, List<IStaticCoverageInfo> staticInfos, List<IDynamicCoverageInfo> dynamicInfos ) {
    _sCoverageTypeId = sCoverageTypeId;
    _sLocationRef = sLocationRef;
    _matchedLocationRefs = matchedLocationRefs;
    _sSessionTag = sSessionTag;
    _mergeStrategy = mergeStrategy;
    _staticInfos = staticInfos;
    _dynamicInfos = dynamicInfos;
  }

  public String getCoverageTypeId() {
    return _sCoverageTypeId;
  }

  public String getLocationRef() {
    return _sLocationRef;
  }

  public Collection<String> getMatchedLocationRefs() {
    return _matchedLocationRefs;
  }

  public String getSessionTag() {
    return _sSessionTag;
  }

  public MatchedLocation.MergeStrategy getMergeStrategy() {
    return _mergeStrategy;
  }
  
  /**
   * Get all static coverage infos.
   */
  public List<IStaticCoverageInfo> getStaticInfos() {
    // A missing static list marks a malformed report, so it is logged as an error, but an empty
    // list is still returned so iteration carries on.
    if( _staticInfos == null ) {
      Logger.getLogger().error( "Malformed coverage report with no static coverage" );
      return Collections.emptyList();
    }
    return _staticInfos;
  }

  /**
   * Get all dynamic coverage infos.
   */
  public List<IDynamicCoverageInfo> getDynamicInfos() {
    // Unlike the static list, a missing dynamic list is not logged.
    if( _dynamicInfos == null ) {
      return Collections.emptyList();
    }
    return _dynamicInfos;
  }
  
  /**
   * Get all TestCaseIdentifier runs on this data.
   */
  public synchronized Set<TestCaseIdentifier> getTestCaseIds() {
    // Synchronized with this check so concurrent first calls build the set only once. After that
    // the cached set is returned as is, so later changes to the dynamic infos are not reflected,
    // and callers share the one mutable set.
    if( _testCaseIds == null ) {
      _testCaseIds = new HashSet<TestCaseIdentifier>();
      if( _dynamicInfos != null ) {
        for( IDynamicCoverageInfo dynamicInfo : _dynamicInfos ) {
          // Save all TestCaseIdentifiers from results
          Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultMap = dynamicInfo.getResultsMap();
          // The HashSet merges ids repeated across infos; for example, result maps keyed {A, B}
          // and {B, C} yield {A, B, C}.
          _testCaseIds.addAll( resultMap.keySet() );
        }
      }
    }
    return _testCaseIds;
  }

}
