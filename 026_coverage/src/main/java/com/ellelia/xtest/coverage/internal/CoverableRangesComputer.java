/*
 * Turns a file's static coverage data for one coverage type into source ranges grouped by
 * coverable item id. The public method resolves the file's location reference through the coverage
 * manager, fetches that location's coverage data for the configured type and hands its static
 * infos to the private helper. The helper gathers every coverable element's ranges under its item
 * id, then merges each id's list with SourceRangeUtil. The work is timed by a profiler meter, and
 * an empty map comes back when there is no location or no data.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.coverage.ICoverageManager;
import com.ellelia.xtest.coverage.LocationCoverageData;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Center of the coverable ranges calculations.
 */
public class CoverableRangesComputer {

  /**
   * Supplies both the location reference lookup and the per-location coverage data.
   */
  private final ICoverageManager _coverageManager;
  /**
   * Coverage type id sent with every coverage data lookup, so one instance only ever reads a
   * single coverage type.
   */
  private final String _sCvgTypeId;

  /**
   * Constructor
   * @param coverageManager coverage manager
   * @param sCvgTypeId coverage type ID
   */
  public CoverableRangesComputer( ICoverageManager coverageManager, String sCvgTypeId ) {
    _coverageManager = coverageManager;
    _sCvgTypeId = sCvgTypeId;
  }

  /**
   * Compute merged source ranges by coverable item id for given file
   * @param location location descriptor of given file
   * @return map of coverable item ids to coverage ranges, empty map if location descriptor is null, or computed map from source ranges of coverable elements
   */
  public Map<String, List<ISourceRange>> computeSourceRanges( ILocationDescriptor location ) {
    // The meter is stopped in the finally block, so the null-location return and the no-data path
    // are timed as well.
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverableRangesComputer.class,
        "computeSourceRanges(ILocationDescriptor)" ); //$NON-NLS-1$
    meter.start();
    try {
      if( location == null ) {
        Logger.getLogger().warn( "Null location descriptor received" );
        return Collections.<String, List<ISourceRange>> emptyMap();
      }
      Logger.getLogger().debug( "Computing source ranges data for :" + location.getURI() );
      // The coverage data is keyed by this reference, not by the descriptor itself.
      String sLocationRef = _coverageManager.getLocationRef( location );
      Logger.getLogger().debug( "Location ref :" + sLocationRef );
      // A null result skips the block and falls through to the empty map returned after the
      // finally block.
      LocationCoverageData cvgData = _coverageManager.getCoverageData( sLocationRef, _sCvgTypeId );
      if( cvgData != null ) {
        IStaticCoverageInfo[] staticCoverageInfos = cvgData.getStaticInfos();
        Logger.getLogger().debug(
            "Number of coverage static info objects: " + staticCoverageInfos.length );

        return computeSourceRanges( Arrays.asList( staticCoverageInfos ) );
      }
    } finally {
      meter.stop();
    }
    return Collections.<String, List<ISourceRange>> emptyMap();
  }

  private static Map<String, List<ISourceRange>> computeSourceRanges(
      List<IStaticCoverageInfo> staticCoverageInfos ) {
    // Guard for callers passing null; the public method always passes a list.
    if( staticCoverageInfos == null ) {
      return Collections.<String, List<ISourceRange>> emptyMap();
    }
    final Map<String, List<ISourceRange>> locationSourceRanges = new HashMap<String, List<ISourceRange>>();
    for( IStaticCoverageInfo staticInfo : staticCoverageInfos ) {
      if( staticInfo == null ) {
        continue;
      }
      // Static infos that share an item id fill the same list: infos for item A with ranges [r1]
      // and [r2, r3] give A -> [r1, r2, r3].
      final String sCoverableItemId = staticInfo.getCoverableItem().getId();
      List<ISourceRange> itemSourceRanges = locationSourceRanges.get( sCoverableItemId );
      // The list is created before the element check, so an id whose static infos have no
      // coverable elements still gets an entry.
      if( itemSourceRanges == null ) {
        itemSourceRanges = new ArrayList<ISourceRange>();
        locationSourceRanges.put( sCoverableItemId, itemSourceRanges );
      }
      List<ICoverableElement> coverableElements = staticInfo.getCoverableElements();
      if( coverableElements != null ) {
        for( ICoverableElement coverableElement : coverableElements ) {
          final List<ISourceRange> sourceRanges = coverableElement.getSourceRanges();
          itemSourceRanges.addAll( sourceRanges );
        }
      }
    }

    // Merging waits until every static info is collected, so ranges from different infos of the
    // same item are merged together.
    final Map<String, List<ISourceRange>> mergedLocSourceRanges = new HashMap<String, List<ISourceRange>>();
    Iterator<Map.Entry<String, List<ISourceRange>>> sourceRangesEntries = locationSourceRanges.entrySet().iterator();
    while( sourceRangesEntries.hasNext() ) {
      Map.Entry<String, List<ISourceRange>> sourceRangesEntry = sourceRangesEntries.next();
      List<ISourceRange> itemRanges = sourceRangesEntry.getValue();
      // The merged result replaces the raw list.
      itemRanges = SourceRangeUtil.mergeRanges( itemRanges );
      mergedLocSourceRanges.put( sourceRangesEntry.getKey(), itemRanges );
    }

    return mergedLocSourceRanges;
  }
}
