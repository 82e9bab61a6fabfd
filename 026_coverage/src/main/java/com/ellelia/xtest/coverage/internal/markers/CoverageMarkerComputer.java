/*
 * Turns stored coverage data for one source location into a flat list of coverage markers, each
 * pairing a source range with a status. computeMarkerData resolves the location through the
 * coverage manager and pairs each static info with the dynamic info of the same coverable item. It
 * then asks the coverage type's message provider for per-element statuses, and every source range
 * of every element becomes one marker. mergeMarkersData sorts those markers by range and resolves
 * overlaps, where the less faulted of two ordered statuses keeps the shared span, and drops
 * empty-range markers while merging.
 */
package com.ellelia.xtest.coverage.internal.markers;

import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.coverage.ICoverageManager;
import com.ellelia.xtest.coverage.LocationCoverageData;
import com.ellelia.xtest.coverage.api.ICoverageMarker;
import com.ellelia.xtest.coverage.api.ICoverageMarker.CoverageStatus;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.internal.CoverageProfiler;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no state beyond the coverage manager; the merge helpers are static and work only on the
 * lists they are given.
 */
public class CoverageMarkerComputer {

  /**
   * Supplies the location reference, the stored coverage data and the message provider for a
   * coverage type id; every lookup in this class goes through it.
   */
  private final ICoverageManager _coverageManager;

  public CoverageMarkerComputer( ICoverageManager coverageManager ) {
    _coverageManager = coverageManager;
  }

  /**
   * Entry point for one location: resolves it to a location reference, reads that reference's
   * static and dynamic infos for the coverage type, and delegates to the list-based overload;
   * bSort applies the range comparator once more to the returned list.
   */
  public List<? extends ICoverageMarker> computeMarkerData( String sCvgTypeId,
                                                            ILocationDescriptor location,
                                                            List<TestCaseIdentifier> testCaseIds,
                                                            boolean bSort ) {
    Logger.getLogger().debug( "Computing marker data for: " + location.getURI() );
    // The reference is both the lookup key for the coverage data and, in the overload, part of the
    // timer label around the merge.
    String sLocationRef = _coverageManager.getLocationRef( location );
    Logger.getLogger().debug( "Location ref: " + sLocationRef );
    LocationCoverageData coverageData = _coverageManager.getCoverageData( sLocationRef, sCvgTypeId );

    List<IStaticCoverageInfo> staticInfos = null;
    List<IDynamicCoverageInfo> dynamicInfos = null;

    // Without stored data both lists stay null, and the overload then returns an empty list, so a
    // location with no data yields no markers.
    if( coverageData != null ) {
      staticInfos = Arrays.asList( coverageData.getStaticInfos() );
      dynamicInfos = Arrays.asList( coverageData.getDynamicInfos() );
    }
    Logger.getLogger()
      .debug( "Number of Static/Dynamic info: " + ( staticInfos == null ? 0 : staticInfos.size() ) + '/'
              + ( dynamicInfos == null ? 0 : dynamicInfos.size() ) );

    List<? extends ICoverageMarker> markersData = computeMarkerData( sCvgTypeId,
                                                                     sLocationRef,
                                                                     staticInfos,
                                                                     dynamicInfos,
                                                                     testCaseIds );

    if( bSort ) {
      Collections.sort( markersData, COVERAGE_MARKER_COMPARATOR );
    }
    Logger.getLogger().debug( "Number of markersData calculated: " + markersData.size() );
    return markersData;
  }

  /*
   * Creates markers list where the list is sorted and markers which have been joint together into one element. 
   */
  public final List<? extends ICoverageMarker> computeMarkerData( String sCvgTypeId,
                                                                  String sLocationRef,
                                                                  List<IStaticCoverageInfo> staticCoverageInfos,
                                                                  List<IDynamicCoverageInfo> dynamicCoverageInfos,
                                                                  List<TestCaseIdentifier> testCaseIds ) {

    // Null static infos mean there is nothing to mark; dynamic infos may be null, in which case
    // every item is processed with a null dynamic info.
    if( staticCoverageInfos == null ) {
      return Collections.emptyList();
    }

    List<ICoverableElementMarker> markersData = new ArrayList<>();
    for( IStaticCoverageInfo staticInfo : staticCoverageInfos ) {
      if( staticInfo == null ) {
        continue; //Skip null ones
      }
      // The item id is the key that pairs a static info with its dynamic counterpart.
      String sCoverableItemId = staticInfo.getCoverableItem().getId();
      boolean bFoundDynamicCoverage = false;
      if( dynamicCoverageInfos != null ) {
        // Only the first dynamic info with a matching item id is used; the break ends the scan, so
        // later entries for the same item are ignored.
        for( IDynamicCoverageInfo dynamicInfo : dynamicCoverageInfos ) {
          // Entries of any other dynamic info type are skipped, and the warning repeats for each
          // static info that scans past them.
          if( !( dynamicInfo instanceof IItemDynamicCoverageInfo ) ) {
            Logger.getLogger().warn( "Unexpected type of dynamic info" );
            continue;
          }
          if( sCoverableItemId.equals( ( (IItemDynamicCoverageInfo)dynamicInfo ).getCoverableItemId() ) ) {
            addCoverageMarkers( sCvgTypeId, markersData, dynamicInfo, staticInfo, testCaseIds );
            bFoundDynamicCoverage = true;
            break;
          }
        }
      }

      // No dynamic info found for this item, process with null
      if( !bFoundDynamicCoverage ) {
        // Passing null still produces markers: elements the message provider reports no status for
        // default to NotCovered in addCoverageMarkers.
        addCoverageMarkers( sCvgTypeId, markersData, null, staticInfo, testCaseIds );
      }
    }

    Logger.getLogger().setTimer( "CoverageDataComputer.mergeMarkersData(): " + sLocationRef );
    // Markers from different items may overlap, so they are sorted and overlaps resolved before
    // returning.
    markersData = mergeMarkersData( markersData );
    Logger.getLogger().logTimer( "CoverageDataComputer.mergeMarkersData(): " + sLocationRef );
    return markersData;
  }

  /**
   * Creates markers for given coverable element.
   */
  protected static void createCoverableElementMarkers( List<ICoverableElementMarker> markersData, ICoverableElement coverableElement, CoverageStatus coverageStatus ) {
    // One marker per source range, all sharing the element's status; an element spanning two
    // ranges yields two markers.
    List<ISourceRange> ranges = coverableElement.getSourceRanges();
    if( ranges == null ) {
      Logger.getLogger().warn( "Null elements source ranges." );
      return;
    }
    for( ISourceRange currRange : ranges ) {
      ICoverableElementMarker newMarkerData = new CoverableElementMarker( currRange, coverageStatus );
      markersData.add( newMarkerData );
    }
  }

  /**
   * Orders markers purely by their source ranges through SourceRangeUtil; the merge relies on this
   * order so that each marker is compared with the current one before it.
   */
  private static final Comparator<ICoverageMarker> COVERAGE_MARKER_COMPARATOR = new Comparator<ICoverageMarker>() {
    public int compare( ICoverageMarker o1, ICoverageMarker o2 ) {
      ISourceRange r1 = o1.getSourceRange();
      ISourceRange r2 = o2.getSourceRange();

      return SourceRangeUtil.compareRanges( r1, r2 );
    }
  };

  /**
   * Sorts the given markers and merges overlapping ones.
   * @param coverableMarkersData markers to merge
   * @return merged markers, sorted by source range
   */
 
  public static List<ICoverableElementMarker> mergeMarkersData( List<ICoverableElementMarker> coverableMarkersData ) {
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverageMarkerComputer.class, "mergeMarkersData()" );
    meter.start();
    try {
      // Zero or one marker is returned as the same list instance, not copied, sorted or checked
      // for an empty range.
      if( coverableMarkersData.size() <= 1 ) {
        return coverableMarkersData;
      }

      // Sorting a copy leaves the caller's list in its original order; pieces produced by a split
      // are also inserted into this copy.
      ArrayList<ICoverableElementMarker> sortedMarkers = new ArrayList<>( coverableMarkersData );
      Collections.sort( sortedMarkers, COVERAGE_MARKER_COMPARATOR );

      ArrayList<ICoverableElementMarker> resultList = new ArrayList<>();
      ArrayList<ICoverableElementMarker> mergeResult = new ArrayList<>();
      ICoverableElementMarker currentMarker = sortedMarkers.get( 0 );

      // The bound is re-read each pass because split pieces are inserted after position i, and
      // each inserted piece is visited in turn.
      for( int i = 1; i < sortedMarkers.size(); i++ ) {
        ICoverableElementMarker mark = sortedMarkers.get( i );
        mergeResult.clear();
        // The marker earlier in sort order is passed as the greater one. An empty result means the
        // two do not interact; one element means they became a single marker that keeps absorbing
        // later ones; more means the pair was split into pieces.
        mergeSortedMarkers( mergeResult, currentMarker, mark );

        int size = mergeResult.size();
        // With no interaction the current marker is final, kept only when its range is non-empty,
        // and the next marker takes its place.
        if( size <= 0 ) {
          if( !SourceRangeUtil.isEmpty( currentMarker.getSourceRange() ) ) {
            resultList.add( currentMarker );
          }
          currentMarker = mark;
        } else if( size == 1 ) {
          // mergeResult saves as currentMarker
          currentMarker = mergeResult.get( 0 );
        } else {
          // get the lowest marker from mergeResult
          ICoverableElementMarker lowest = getLowestMarker( mergeResult, COVERAGE_MARKER_COMPARATOR );

          // find the first which lowTS is equal or greater than lowest
          int addLength = findFirstLoEqIndex( i + 1, sortedMarkers, lowest, COVERAGE_MARKER_COMPARATOR ) - i;

          // addLength counts the markers after i that sort before the piece getLowestMarker
          // picked, as found by findFirstLoEqIndex; the first piece replaces position i and the
          // rest are inserted right after it.
          sortedMarkers.set( i, mergeResult.get( 0 ) );
          mergeResult.remove( 0 );
          // Re-sorting [i, i+size+addLength) covers the pieces plus the original markers up to and
          // including the found one: with i=1, size=3 and found index 4, addLength is 3, two
          // pieces are inserted so that marker moves to index 6, and indices 1 to 6 are sorted,
          // clipped to the list end.
          sortedMarkers.addAll( i + 1, mergeResult );
          // sort with expanded range which is [i, i+size+addLength]
          Collections.sort( sortedMarkers.subList( i, Math.min( i + size + addLength, sortedMarkers.size() ) ),
                            COVERAGE_MARKER_COMPARATOR );

          //get current one
          currentMarker = sortedMarkers.get( i );
        }
      }

      // The last current marker is never compared again, so it is added here under the same
      // non-empty rule.
      if( currentMarker != null && !SourceRangeUtil.isEmpty( currentMarker.getSourceRange() ) ) {
        resultList.add( currentMarker );
      }

      return resultList;
    } finally {
      meter.stop();
    }
  }

  // get the lowest element from the list
  private static <T> T getLowestMarker( List<T> list, Comparator<? super T> comp ) {
    // Single pass from the first element: min is replaced by each later element the comparator
    // ranks after it, and ties keep the earlier element.
    T min = list.get( 0 );
    for( int i = 1; i < list.size(); i++ ) {
      T current = list.get( i );
      int compResult = comp.compare( min, current );
      if( compResult < 0 ) {
        min = current;
      }
    }

    return min;
  }

  // find the first which lowTS is equal or greater than specific marker
  private static <T> int findFirstLoEqIndex( int index, List<T> sortedList, T marker, Comparator<? super T> comp ) {
    // Walks forward from index until an element does not sort before marker; returns the list size
    // if none is found, and returns index unchanged when it is already at or past the end.
    final int size = sortedList.size();
    while( index < size ) {
      T curr = sortedList.get( index );
      if( comp.compare( marker, curr ) <= 0 ) {
        break;
      }
      index++;
    }
    return index;
  }

  /**
   * Compares two markers in sort order and appends to result the markers that replace them, or
   * nothing when their ranges are excluded, neighbouring or match none of the tested relations.
   * Wherever isDescendantStatus orders the two statuses, the less faulted one keeps the shared
   * span.
   */
  private static void mergeSortedMarkers( List<ICoverableElementMarker> result, ICoverableElementMarker greater, ICoverableElementMarker lower ) {
    ISourceRange grRange = greater.getSourceRange();
    ISourceRange loRange = lower.getSourceRange();

    CoverageStatus grStat = greater.getStatus();
    CoverageStatus loStat = lower.getStatus();

    if( SourceRangeUtil.areExcludedRanges( grRange, loRange ) ) {
      return;
    } else if( SourceRangeUtil.isIncludedRange( grRange, loRange ) ) {
      // Splitting happens only when the statuses differ and the inner marker is not more faulted;
      // an equal or more faulted inner status is absorbed by the outer marker, which is kept
      // whole.
      if( grStat != loStat && !isDescendantStatus( grStat, loStat ) ) {
        // For outer 1:0-10:0 NotCovered and inner 3:0-5:0 Covered this yields NotCovered 1:0-3:0,
        // the inner marker, and NotCovered 5:0-10:0; pieces with empty ranges, as when both start
        // at the same point, are left out.
        ISourceRange range = new SourceRange( grRange.getStartLine(),
                                              grRange.getStartLineOffset(),
                                              loRange.getStartLine(),
                                              loRange.getStartLineOffset() );
        if( !SourceRangeUtil.isEmpty( range ) ) {
          result.add( createMarker( range, grStat ) );
        }

        // The inner marker itself is kept unless its range is empty.
        if( !SourceRangeUtil.isEmpty( loRange ) ) {
          result.add( lower );
        }

        range = new SourceRange( loRange.getEndLine(),
                                 loRange.getEndLineOffset(),
                                 grRange.getEndLine(),
                                 grRange.getEndLineOffset() );
        if( !SourceRangeUtil.isEmpty( range ) ) {
          result.add( createMarker( range, grStat ) );
        }

      } else {
        result.add(  greater );
      }
    } else if( SourceRangeUtil.areNeighbourRanges( grRange, loRange ) ) {
      // Neighbouring ranges produce no result, so the caller keeps both markers separate.
      return;
    } else if( SourceRangeUtil.overlapsRange( grRange, loRange ) ) {
      // Equal statuses collapse into one marker over the merged range, which the caller keeps
      // extending with later overlapping markers.
      if( grStat == loStat ) {
        result.add( createMarker( SourceRangeUtil.mergeRanges( grRange, loRange ), grStat ) );
      } else if( isDescendantStatus( grStat, loStat ) ) {
        // When the later marker is more faulted, the earlier one keeps the overlap and the later
        // is cut to start where the earlier ends.
        result.add(  greater );
        ISourceRange range = new SourceRange( grRange.getEndLine(),
                                              grRange.getEndLineOffset(),
                                              loRange.getEndLine(),
                                              loRange.getEndLineOffset() );
        if( !SourceRangeUtil.isEmpty( range ) ) {
          result.add( createMarker( range, loStat ) );
        }
      } else {
        // Otherwise the earlier marker is cut to end where the later starts, and the later marker
        // is kept whole, overlap included.
        ISourceRange range = new SourceRange( grRange.getStartLine(),
                                              grRange.getStartLineOffset(),
                                              loRange.getStartLine(),
                                              loRange.getStartLineOffset() );
        if( !SourceRangeUtil.isEmpty( range ) ) {
          result.add( createMarker( range, grStat ) );
        }
        result.add( lower );
      }

    }

  }

  /**
   * @param stat status 
   * @param desc descendant status
   * @return true if the second status is more faulted then first
   */
  private static boolean isDescendantStatus( CoverageStatus stat, CoverageStatus desc ) {
    // Orders Covered, HalfCovered, NotCovered from least to most faulted and returns true only
    // when desc is strictly further along; equal statuses and any other status give false.
    if( stat == CoverageStatus.Covered ) {
      if( desc == CoverageStatus.HalfCovered || desc == CoverageStatus.NotCovered ) {
        return true;
      } else {
        return false;
      }
    } else if( stat == CoverageStatus.HalfCovered ) {
      if( desc == CoverageStatus.NotCovered ) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  private static ICoverableElementMarker createMarker( ISourceRange range, CoverageStatus status ) {
    return new CoverableElementMarker( range, status );
  }

  /**
   * Appends markers for every coverable element of one item, using statuses from the coverage
   * type's message provider for the given dynamic info and test cases.
   */
  private void addCoverageMarkers( String sCvgTypeId,
                                   List<ICoverableElementMarker> markersData,
                                   IDynamicCoverageInfo dynamicCoverageInfo,
                                   IStaticCoverageInfo staticCoverageInfo,
                                   List<TestCaseIdentifier> testCaseIds ) {

    List<String> coverableElementsIDs = staticCoverageInfo.getCoverableElementIds();
    // An item without element ids contributes no markers.
    if( coverableElementsIDs == null || coverableElementsIDs.size() <= 0 ) {
      return;
    }

    /*
     * If user is working with test coloring, he wants to know which elements were executed by tests contained 
     * in selected subset of them.
     */
    Map<ICoverableElement, CoverageStatus> coveredElementsStatus = new HashMap<ICoverableElement, CoverageStatus>();
    //compute item coverage with metrics and run it trough coverage data analizer
    ICoverageMessageProvider messageProvider = _coverageManager.getMessageProvider( sCvgTypeId );
    // Without a provider the whole item is skipped rather than marked NotCovered.
    if( messageProvider == null ) {
      Logger.getLogger().error( "Can not retrive message provider" );
      return;
    }
    List<CoverableElementStatus> coverageStatuses = messageProvider.getCoverage( staticCoverageInfo,
                                                                                 dynamicCoverageInfo,
                                                                                 testCaseIds );
    // A null status list also skips the item, whereas an empty list leaves every element
    // NotCovered.
    if( coverageStatuses == null ) {
      return;
    }
    for( CoverableElementStatus elementStatus : coverageStatuses ) {
      // Lookups rely on the element's equals and hashCode; if an element appears twice, the later
      // status wins.
      coveredElementsStatus.put( elementStatus.getElement(), elementStatus.getStatus() );
    }

    for( String sCoverableElementId : coverableElementsIDs ) {

      List<ICoverableElement> aStaticCoverableElements = staticCoverageInfo.getCoverableElements( sCoverableElementId );
      // Ids for which the static info has no element list are skipped.
      if( aStaticCoverableElements == null ) {
        continue;
      }

      for( ICoverableElement cvgElement : aStaticCoverableElements ) {
        if( cvgElement == null ) {
          continue;
        }

        CoverageStatus status = coveredElementsStatus.get( cvgElement );
        // Elements the provider gave no status for count as NotCovered.
        status = status != null ? status : CoverageStatus.NotCovered;

        //Create markers for covered and not covered elements
        createCoverableElementMarkers( markersData, cvgElement, status );
      }
    }

  }

}
