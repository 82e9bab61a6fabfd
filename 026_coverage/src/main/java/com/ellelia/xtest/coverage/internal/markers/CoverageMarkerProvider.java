/*
 * Serves coverage markers and test-case lookups for the one coverage type id fixed at
 * construction. Marker requests go to a CoverageMarkerComputer built over the same coverage
 * manager. Test-case queries take a different path. They fetch the location's coverage data from
 * the manager, pair each item-typed dynamic info with the static info for the same coverable item
 * through findStaticCvg, and let matchCoverageTypes and matchRanges keep the test cases whose
 * covered elements carry source ranges. Both getTestCases variants time themselves with a profiler
 * meter that a finally block stops, so it is stopped on every early return too.
 */
package com.ellelia.xtest.coverage.internal.markers;

import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.common.api.ILocationInfo;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.coverage.ICoverageManager;
import com.ellelia.xtest.coverage.ICoverageMarkersProviderExt;
import com.ellelia.xtest.coverage.LocationCoverageData;
import com.ellelia.xtest.coverage.api.ICoverageMarker;
import com.ellelia.xtest.coverage.api.ICoverageMarkersProvider;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.internal.CoverableRangesComputer;
import com.ellelia.xtest.coverage.internal.CoverageProfiler;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoverageMarkerProvider implements ICoverageMarkersProviderExt {

  /**
   * Coverage type id that scopes every manager and computer call this provider makes.
   */
  private String _sCvgTypeId = null;
  /**
   * Marker is the default, which the two-argument constructor also passes explicitly.
   */
  private ICoverageMarkersProvider.DecorationType _decorationType = ICoverageMarkersProvider.DecorationType.Marker;

  private ICoverageManager _coverageManager = null;
  private CoverageMarkerComputer _markersComputer = null;

  public CoverageMarkerProvider( ICoverageManager coverageManager, String sCvgTypeId ) {
    this( coverageManager, sCvgTypeId, ICoverageMarkersProvider.DecorationType.Marker );
  }

  public CoverageMarkerProvider( ICoverageManager coverageManager, String sCvgTypeId, ICoverageMarkersProvider.DecorationType decorationType ) {
    _sCvgTypeId = sCvgTypeId;
    _coverageManager = coverageManager;
    // The computer shares the manager given here, so markers and test-case queries read the same
    // coverage data.
    _markersComputer = new CoverageMarkerComputer( _coverageManager );
    _decorationType = decorationType;
  }

  public List<ICoverageMarker> getMarkers( ILocationDescriptor location ) {
    List<ICoverageMarker> markers = new ArrayList<ICoverageMarker>();
    // Passes no test-case list and true for the last flag; the result is copied into a new
    // ArrayList, so callers get a mutable list typed as ICoverageMarker.
    List<? extends ICoverageMarker> result = _markersComputer.computeMarkerData( _sCvgTypeId, location, null, true );
    markers.addAll( result );
    return markers;
  }

  public List<ICoverageMarker> getMarkers( ILocationDescriptor location, List<TestCaseIdentifier> testCasesIds ) {
    List<ICoverageMarker> markers = new ArrayList<ICoverageMarker>();
    // Same as the single-argument variant, except the caller's test-case ids are handed to the
    // computer.
    List<? extends ICoverageMarker> result = _markersComputer.computeMarkerData( _sCvgTypeId, location, testCasesIds, true );
    markers.addAll( result );
    return markers;
  }

  @Override
  public Pair<String, List<TestCaseIdentifier>> getTestCases( ILocationDescriptor location, CoverableItem item ) {

    // The meter is keyed under CoverableRangesComputer, not this class, so its timings show up
    // under that class's name.
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverableRangesComputer.class,
        "getTestCases(ILocationDescriptor, CoverableItem)" );
    meter.start();

    try {
      // A null location or item returns null before the manager is consulted; the finally block
      // still stops the meter.
      if( location == null || item == null ) {
        return null;
      }
      // The location is first resolved to a reference string, and coverage data is then looked up
      // by that reference plus this provider's type id.
      String sLocationRef = _coverageManager.getLocationRef( location );
      LocationCoverageData coverageData = _coverageManager.getCoverageData( sLocationRef, _sCvgTypeId );
      if( coverageData == null ) {
        return null;
      }
      IStaticCoverageInfo[] aStaticInfos = coverageData.getStaticInfos();
      if( aStaticInfos == null || aStaticInfos.length <= 0 ) {
        return null;
      }
      IDynamicCoverageInfo[] aDynamicInfos = coverageData.getDynamicInfos();
      if( aDynamicInfos == null || aDynamicInfos.length <= 0 ) {
        return null;
      }
      Set<TestCaseIdentifier> testCaseIds = new HashSet<TestCaseIdentifier>();

      // Stays null unless a static info for the requested item is found below.
      String itemHash = null;

      //for dynCvg
      for( IDynamicCoverageInfo dynamicInfo : aDynamicInfos ) {

        // Non-item dynamic infos are logged and skipped, because findStaticCvg casts its argument
        // to IItemDynamicCoverageInfo.
        if( !(dynamicInfo instanceof IItemDynamicCoverageInfo) ) {
          Logger.getLogger().warn( "Unexpected type of dynamic info" );
        }
        else {
          // Only dynamic infos recorded for the requested item id are considered.
          if( item.getId().equals( ((IItemDynamicCoverageInfo)dynamicInfo).getCoverableItemId() ) ) {

            //find corresponding static cvg to dynamic cvg
            //because there might be many static cvg for one source file
            IStaticCoverageInfo foundStaticCvg = findStaticCvg( dynamicInfo, aStaticInfos );
            if( foundStaticCvg != null ) {
              // A missing attribute becomes "-1", so the returned pair always has a non-null first
              // element.
              itemHash = foundStaticCvg.getAttribute( "coverage.static.itemHash" );
              if( itemHash == null ) {
                itemHash = Integer.toString( -1 );
              }
              // Passing null ranges keeps every test case that covered at least one element having
              // a non-empty source-range list.
              Set<TestCaseIdentifier> ids = matchCoverageTypes( foundStaticCvg, dynamicInfo, null );
              testCaseIds.addAll( ids );
              // Stops at the first dynamic info whose item has a static info; later dynamic infos
              // for the same item are not consulted.
              break;
            }
          }
        }
      }

      // No matching test case gives null rather than a pair holding an empty list.
      if( testCaseIds.isEmpty() ) {
        return null;
      }

      List<TestCaseIdentifier> result = new ArrayList<TestCaseIdentifier>();
      // The list order follows HashSet iteration, so it is not stable between calls.
      Collections.addAll( result, testCaseIds.toArray( new TestCaseIdentifier[testCaseIds.size()] ) );

      return new Pair<String, List<TestCaseIdentifier>>( itemHash, result );

    } finally {
      meter.stop();
    }
  }

  /**
   * Unlike the item variant, this one examines every item-typed dynamic info. It returns an empty
   * list, not null, when nothing matches. It still returns null for a null location or missing
   * coverage data. A null sourceRanges accepts any element that has ranges.
   */
  public List<TestCaseIdentifier> getTestCases( ILocationDescriptor location, List<ISourceRange> sourceRanges ) {
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverableRangesComputer.class,
        "getTestCases(ILocationDescriptor, List<ISourceRange>)" );
    meter.start();

    try {
      if( location == null ) {
        return null;
      }
      String sLocationRef = _coverageManager.getLocationRef( location );
      LocationCoverageData coverageData = _coverageManager.getCoverageData( sLocationRef, _sCvgTypeId );
      if( coverageData == null ) {
        return null;
      }
      IStaticCoverageInfo[] aStaticInfos = coverageData.getStaticInfos();
      if( aStaticInfos == null || aStaticInfos.length <= 0 ) {
        return null;
      }
      IDynamicCoverageInfo[] aDynamicInfos = coverageData.getDynamicInfos();
      if( aDynamicInfos == null || aDynamicInfos.length <= 0 ) {
        return null;
      }
      Set<TestCaseIdentifier> testCaseIds = new HashSet<TestCaseIdentifier>();

      // for dynCvg
      for( IDynamicCoverageInfo dynamicInfo : aDynamicInfos ) {

        if( !(dynamicInfo instanceof IItemDynamicCoverageInfo) ) {
          Logger.getLogger().warn( "Unexpected type of dynamic info" );
        }
        else {
          // find corresponding static cvg to dynamic cvg
          // because there might be many static cvg for one source file
          IStaticCoverageInfo foundStaticCvg = findStaticCvg( dynamicInfo, aStaticInfos );
          if( foundStaticCvg != null ) {
            // Only the dynamic info that found the static info is matched against it; the set
            // removes duplicate test cases across dynamic infos.
            Set<TestCaseIdentifier> ids = matchCoverageTypes( foundStaticCvg, dynamicInfo, sourceRanges );
            testCaseIds.addAll( ids );
          }
        }
      }

      // An empty set yields an empty list here, not null.
      List<TestCaseIdentifier> result = new ArrayList<TestCaseIdentifier>();
      Collections.addAll( result, testCaseIds.toArray( new TestCaseIdentifier[testCaseIds.size()] ) );

      return result;

    } finally {
      meter.stop();
    }
  }

  /*************************************************************************
   * Auxiliary methods 
   ************************************************************************/

  /**
   * Finds the static coverage info whose coverable item matches the item of the dynamic info.
   */
  private static IStaticCoverageInfo findStaticCvg( IDynamicCoverageInfo dynamicInfo,
      IStaticCoverageInfo[] aStaticInfos ) {
    // Linear scan that returns the first non-null static info with the same coverable item id;
    // null entries are skipped.
    for( IStaticCoverageInfo staticInfo : aStaticInfos ) {
      if( staticInfo != null ) {
        String sCoverableItemId = staticInfo.getCoverableItem().getId();
        // The cast relies on callers having checked instanceof, as both getTestCases methods do.
        if( sCoverableItemId.equals( ((IItemDynamicCoverageInfo)dynamicInfo).getCoverableItemId() ) ) {
          return staticInfo;
        }
      }
    }
    return null;
  }

  /**
   * Collects the test cases whose covered elements lie within the given source ranges
   * (all test cases with covered elements when the ranges are null).
   */
  private static Set<TestCaseIdentifier> matchCoverageTypes( IStaticCoverageInfo foundStaticCvg,
      IDynamicCoverageInfo dynCvg, List<ISourceRange> sourceRanges ) {
    Set<TestCaseIdentifier> testCaseIds = new HashSet<TestCaseIdentifier>();
    // The results map is keyed by test case, and each value lists the dynamic data entries naming
    // covered element ids.
    Set<Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>>> entries = dynCvg.getResultsMap().entrySet();
    for( Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>> entry : entries ) {
      Collection<CoverageDynamicData> dynamicDatas = entry.getValue();
      TestCaseIdentifier tcIdentifier = entry.getKey();
      for( CoverageDynamicData cvgDynData : dynamicDatas ) {
        // One element id can resolve to several coverable elements in the static info.
        List<ICoverableElement> elements = foundStaticCvg.getCoverableElements( cvgDynData.getCoverableElementId() );
        for( ICoverableElement element : elements ) {
          if( matchRanges( sourceRanges, element.getSourceRanges() ) ) {
            testCaseIds.add( tcIdentifier );
            // Leaves only the element loop; further data entries for the same test case may add it
            // again, and the set absorbs the repeats.
            break;
          }
        }
      }
    }
    return testCaseIds;
  }

  /**
   * Checks whether any of the ranges to find includes or overlaps any of the source ranges.
   */
  private static boolean matchRanges( List<ISourceRange> rangesToFind, List<ISourceRange> sourceRanges ) {

    // An element without source ranges never matches, even when no filter ranges are given.
    if( sourceRanges == null || sourceRanges.isEmpty() ) {
      return false;
    }

    // A null filter matches anything with ranges. An empty filter list matches nothing, because
    // the loop below never runs and false is returned.
    if( rangesToFind == null ) {
      return true;
    }

    boolean bMatched = false;

    for( ISourceRange rangeToFind : rangesToFind ) {
      for( ISourceRange sr : sourceRanges ) {

        //check if one range includes the other

        if( SourceRangeUtil.isIncludedRange( rangeToFind, sr ) || SourceRangeUtil.isIncludedRange( sr, rangeToFind ) ) {
          bMatched = true;
        }

        if( SourceRangeUtil.overlapsRange( rangeToFind, sr ) || SourceRangeUtil.overlapsRange( sr, rangeToFind ) ) {
          bMatched = true;
        }

        // Returns on the first matching pair of ranges, without checking the rest.
        if( bMatched ) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Fixed at construction; Marker unless the three-argument constructor chose otherwise.
   */
  public ICoverageMarkersProvider.DecorationType getCoverageDecorationType() {
    return _decorationType;
  }

  public List<ILocationInfo> getLocations( TestCaseIdentifier testCaseId ) {
    // Delegates to the manager, adding this provider's coverage type id.
    return _coverageManager.getLocations( _sCvgTypeId, testCaseId );
  }
}
