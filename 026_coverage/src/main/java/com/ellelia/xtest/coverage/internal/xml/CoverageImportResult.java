package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;

import java.util.Collections;
import java.util.List;

/**
 * Holds one coverage type's parsed results; the lists are kept as passed, not copied.
 */
public class CoverageImportResult {

  private final String _sCoverageTypeId;
  private final String _sLocationRef;
  private final List<IStaticCoverageInfo> _staticInfos;
  private final List<IDynamicCoverageInfo> _dynamicInfos;

  public CoverageImportResult( String sCoverageTypeId, String sLocationRef,
                               List<IStaticCoverageInfo> staticInfos,
                               List<IDynamicCoverageInfo> dynamicInfos ) {
    _sCoverageTypeId = sCoverageTypeId;
    _sLocationRef = sLocationRef;
    _staticInfos = staticInfos;
    _dynamicInfos = dynamicInfos;
  }

  /**
   * @return the coverage type ID of this coverage type.
   */
  public String getCoverageTypeId() {
    return _sCoverageTypeId;
  }

  /**
   * @return the location reference for the results included in this coverage import.
   */
  public String getLocationRef() {
    return _sLocationRef;
  }

  /**
   * @return the list of {@link IStaticCoverageInfo}s parsed from the XML report.
   */
  public List<IStaticCoverageInfo> getStaticInfos() {
    // A missing static list is treated as a malformed report and logged, but callers still get an
    // empty list rather than null.
    if( _staticInfos == null ) {
      Logger.getLogger().error( "Malformed coverage report with no static coverage" );
      return Collections.emptyList();
    }
    else {
      return _staticInfos;
    }
  }

  /**
   * @return the list of {@link IDynamicCoverageInfo}s parsed from the XML report.
   */
  public List<IDynamicCoverageInfo> getDynamicInfos() {
    // Dynamic coverage may legitimately be absent, so null maps to an empty list without logging.
    if( _dynamicInfos == null ) {
      return Collections.emptyList();
    }
    else {
      return _dynamicInfos;
    }
  }
}
