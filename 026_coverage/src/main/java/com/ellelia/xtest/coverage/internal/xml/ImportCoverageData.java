/*
 * Holds one imported unit of coverage: a coverage type id, a location reference, a session tag,
 * and the static and dynamic coverage info lists. The list getters return an empty list instead of
 * null. A null static list is also logged as a malformed report. The set of test case ids is
 * derived from the dynamic infos on first request and cached for later calls.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportCoverageData {

  private final String _sCoverageTypeId;

  private final String _sLocationRef;

  private final String _sSessionTag;

  private final List<IStaticCoverageInfo> _staticInfos;

  private final List<IDynamicCoverageInfo> _dynamicInfos;

  /**
   * Null until getTestCaseIds first runs; after that it holds the cached set, which is not
   * rebuilt.
   */
  private Set<TestCaseIdentifier> _testCaseIds;

  public ImportCoverageData( String sCoverageTypeId, //
    String sLocationRef, //
    String sSessionTag, //
    List<IStaticCoverageInfo> staticInfos, //
    List<IDynamicCoverageInfo> dynamicInfos )
  {
    _sCoverageTypeId = sCoverageTypeId;
    _sLocationRef = sLocationRef;
    _sSessionTag = sSessionTag;
    _staticInfos = staticInfos;
    _dynamicInfos = dynamicInfos;
  }

  public String getCoverageTypeId()
  {
    return _sCoverageTypeId;
  }

  public String getLocationRef()
  {
    return _sLocationRef;
  }

  public String getSessionTag()
  {
    return _sSessionTag;
  }

  public List<IStaticCoverageInfo> getStaticInfos()
  {
    // A null static list is logged and replaced by an empty list, so callers never receive null.
    if( _staticInfos == null ) {
      Logger.getLogger().error( "Malformed coverage report with no static coverage" );
      return Collections.emptyList();
    }
    return _staticInfos;
  }

  public List<IDynamicCoverageInfo> getDynamicInfos()
  {
    // Missing dynamic coverage is not logged; it simply yields an empty list.
    if( _dynamicInfos == null ) {
      return Collections.emptyList();
    }
    return _dynamicInfos;
  }

  /**
   * Synchronized so that threads racing on the first call build and assign the cached set only
   * once.
   */
  public synchronized Set<TestCaseIdentifier> getTestCaseIds()
  {
    if( _testCaseIds == null ) {
      _testCaseIds = new HashSet<>();
      if( _dynamicInfos != null ) {
        for( IDynamicCoverageInfo dynamicInfo : _dynamicInfos ) {
          Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultMap = dynamicInfo.getResultsMap();
          // The ids are the keys of each result map. A test case present in several dynamic infos
          // is stored once, because the set drops duplicates.
          _testCaseIds.addAll( resultMap.keySet() );
        }
      }
    }

    return _testCaseIds;
  }
}
