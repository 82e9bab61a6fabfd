/*
 * Accumulates coverage read from storage, keeping lists of static and dynamic coverage info keyed
 * by coverage type id, along with the keys of files that failed to load.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.internal.storage.ICoverageData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReadCoverageData implements ICoverageData {

  private final Map<String, List<IStaticCoverageInfo>> _staticInfoMap;
  private final Map<String, List<IDynamicCoverageInfo>> _dynamicInfoMap;
  private final Set<LocRefKey> _failedFiles;

  public ReadCoverageData() {
    _staticInfoMap = new HashMap<String, List<IStaticCoverageInfo>>();
    _dynamicInfoMap = new HashMap<String, List<IDynamicCoverageInfo>>();
    _failedFiles = new HashSet<LocRefKey>();
  }

  /**
   * Duplicate keys collapse through LocRefKey equality, so a file reported twice is recorded once.
   */
  public void addFailedFile( LocRefKey fileKey ) {
    _failedFiles.add( fileKey );
  }

  /**
   * Returns the live set, so later additions are visible to the caller.
   */
  public Collection<LocRefKey> getFailedFiles() {
    return _failedFiles;
  }

  @Override
  public Map<String, List<IStaticCoverageInfo>> getStaticCoverage() {
    return _staticInfoMap;
  }

  @Override
  public Map<String, List<IDynamicCoverageInfo>> getDynamicCoverage() {
    return _dynamicInfoMap;
  }

  /**
   * A null list is ignored. Otherwise the infos are appended to the list for the type, which is
   * created on first use, so two calls for the same type concatenate and keep duplicates. The
   * returned maps are live and show these additions.
   */
  public void addStaticCoverage( String sCvgTypeId, List<IStaticCoverageInfo> staticInfos ) {
    if( null == staticInfos ) {
      return;
    }
    List<IStaticCoverageInfo> cvgInfos = _staticInfoMap.get( sCvgTypeId );
    if( null == cvgInfos ) {
      cvgInfos = new ArrayList<IStaticCoverageInfo>();
      _staticInfoMap.put( sCvgTypeId, cvgInfos );
    }
    cvgInfos.addAll( staticInfos );
  }

  public void addDynamicCoverage( String sCvgTypeId, List<IDynamicCoverageInfo> dynamicInfos ) {
    if( null == dynamicInfos ) {
      return;
    }
    List<IDynamicCoverageInfo> cvgInfos = _dynamicInfoMap.get( sCvgTypeId );
    if( null == cvgInfos ) {
      cvgInfos = new ArrayList<IDynamicCoverageInfo>();
      _dynamicInfoMap.put( sCvgTypeId, cvgInfos );
    }
    cvgInfos.addAll( dynamicInfos );
  }

}
