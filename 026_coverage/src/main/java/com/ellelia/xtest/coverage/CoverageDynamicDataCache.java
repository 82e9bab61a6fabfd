package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.cache.ConcurrentReferenceMap;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.ExtendedDynamicData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Cache for coverage dynamic data.
 */
public class CoverageDynamicDataCache {

  /**
   * Comparator of coverage dynamic data for line coverage.
   */
  private static class LineDynamicDataComparator implements Comparator<CoverageDynamicData> {

    @Override
    public int compare( CoverageDynamicData dynData1, CoverageDynamicData dynData2 ) {
      // An id that does not parse as an integer counts as line -1, so such entries sort before
      // every numbered line and compare equal to each other.
      int nLineNo1 = -1;
      try {
        nLineNo1 = Integer.parseInt( dynData1.getCoverableElementId() );
      }
      catch( NumberFormatException e ) {
      }
      int nLineNo2 = -1;
      try {
        nLineNo2 = Integer.parseInt( dynData2.getCoverableElementId() );
      }
      catch( NumberFormatException e ) {
      }

      // Explicit three-way comparison instead of subtraction, so no int overflow can flip the sign
      // for widely separated line numbers.
      return (nLineNo1 < nLineNo2) ? -1 : ((nLineNo1 == nLineNo2) ? 0 : 1);
    }
  }

  /**
   * Comparator of coverage dynamic data for decision coverage.
   */
  private static class DecisionDynamicDataComparator implements Comparator<CoverageDynamicData> {

    @Override
    public int compare( CoverageDynamicData dynData1, CoverageDynamicData dynData2 ) {
      // Decision ids are ordered as strings, per StringUtil.compareTwoStrings, not numerically.
      return StringUtil.compareTwoStrings( dynData1.getCoverableElementId(), dynData2.getCoverableElementId() );
    }
  }

  /** Cache for coverage dynamic data */
  private static final ConcurrentReferenceMap<String, CoverageDynamicData> CVG_DATA_CACHE = new ConcurrentReferenceMap<String, CoverageDynamicData>( ConcurrentReferenceMap.WEAK,
                                                                                                                                                     ConcurrentReferenceMap.WEAK );

  /** Cache for collections of coverage dynamic data */
  private static final ConcurrentReferenceMap<String, CvgDynamicDataCollection> COLL_CVG_DYN_DATA_CACHE = new ConcurrentReferenceMap<String, CvgDynamicDataCollection>( ConcurrentReferenceMap.WEAK,
                                                                                                                                                                          ConcurrentReferenceMap.WEAK );

  /**
   * Gets coverage dynamic data from cache.
   * 
   * @param sCoverableId ID of coverable element.
   * @return Coverage dynamic data.
   */
  public static CoverageDynamicData getWeakDynamicData( String sCoverableId ) {
    // Returns the one shared instance per id while some caller still holds it; with weak keys and
    // values an entry may vanish once unreferenced, so a later call can build a fresh object.
    CoverageDynamicData data = CVG_DATA_CACHE.get( sCoverableId );
    if( data != null ) {
      return data;
    }

    // Between the get and the put another thread may store its own instance, so two callers can
    // briefly hold different objects for one id.
    data = new CoverageDynamicData( sCoverableId );
    CVG_DATA_CACHE.put( sCoverableId, data );
    return data;
  }

  /**
   * Merges dynamic data creating a sorted dynamic data collection object of their union.
   * 
   * @param c1 First dynamic data collection.
   * @param c2 Second dynamic data collection.
   * @param sCvgTypeId Coverage type ID.
   * @return Merge of given dynamic data collection.
   */
  public static CvgDynamicDataCollection mergeDynamicData( Collection<CoverageDynamicData> c1,
                                                           Collection<CoverageDynamicData> c2,
                                                           String sCvgTypeId ) {
    // The set holds the cached instances, so ids present in both inputs collapse to one entry;
    // this relies on CoverageDynamicData equality, or on identity of the shared cached objects.
    HashSet<CoverageDynamicData> elemIds = new HashSet<>();
    for( CoverageDynamicData dynData : c1 ) {
      elemIds.add( getWeakDynamicData( dynData.getCoverableElementId() ) );
    }

    for( CoverageDynamicData dynData : c2 ) {
      elemIds.add( getWeakDynamicData( dynData.getCoverableElementId() ) );
    }

    List<CoverageDynamicData> elemIdsList = new ArrayList<CoverageDynamicData>( elemIds );
    // Only the exact type id "LC" sorts by line number; any other value, including null, sorts by
    // decision id.
    Comparator<CoverageDynamicData> comparator = "LC".equals( sCvgTypeId ) ? LINE_CVG_COMPARATOR //$NON-NLS-1$
                                                                          : DECISION_CVG_COMPARATOR;
    Collections.sort( elemIdsList, comparator );
    // If both inputs are empty, the list passed on is empty and an uncached empty collection is
    // returned.
    return getWeakCollectionCoverageDynamicData( elemIdsList );
  }

  /**
   * Gets CvgDynamicDataCollection object from cache or creates a new one.
   * 
   * @param dynDataCollection collection of coverage dynamic data.
   * @param sCvgTypeId coverage type ID.
   * @return CvgDynamicDataCollection object for given parameter.
   */
  public static CvgDynamicDataCollection getDynamicDataCollection( Collection<CoverageDynamicData> dynDataCollection,
                                                                   String sCvgTypeId ) {
    // Duplicates are kept here, unlike mergeDynamicData, so a repeated id appears twice in the
    // cache key.
    List<CoverageDynamicData> elemIdsList = new ArrayList<CoverageDynamicData>();
    for( CoverageDynamicData dynData : dynDataCollection ) {
      elemIdsList.add( getWeakDynamicData( dynData.getCoverableElementId() ) );
    }

    Comparator<CoverageDynamicData> comparator = "LC".equals( sCvgTypeId ) ? LINE_CVG_COMPARATOR //$NON-NLS-1$
                                                                          : DECISION_CVG_COMPARATOR;
    Collections.sort( elemIdsList, comparator );
    // An empty input collection gives an uncached empty collection.
    return getWeakCollectionCoverageDynamicData( elemIdsList );
  }

  /**
   * Gets CvgDynamicDataCollection object but takes a coverable elements ID list only.
   * 
   * @param coverableElemIds collection of coverable elements ID's.
   * @param sCvgTypeId coverage type ID.
   * @return CvgDynamicDataCollection object for given parameter.
   */
  public static CvgDynamicDataCollection getSortedDynamicDataForElemIds( Collection<String> coverableElemIds,
                                                                         String sCvgTypeId ) {
    // The ids are sorted but not deduplicated; an empty collection gives an uncached empty
    // collection.
    List<CoverageDynamicData> elemIdsList = new ArrayList<CoverageDynamicData>( coverableElemIds.size() );
    for( String sCoverableElemId : coverableElemIds ) {
      elemIdsList.add( getWeakDynamicData( sCoverableElemId ) );
    }

    Comparator<CoverageDynamicData> comparator = "LC".equals( sCvgTypeId ) ? LINE_CVG_COMPARATOR //$NON-NLS-1$
                                                                          : DECISION_CVG_COMPARATOR;
    Collections.sort( elemIdsList, comparator );
    return getWeakCollectionCoverageDynamicData( elemIdsList );
  }

  /**
   * Provides dynamic data collection for coverage.
   */
  public static CvgDynamicDataCollection getDynamicDataCollection( String sCoverablesList, String sCountsList ) {
    CvgDynamicDataCollection dynDatasCollection = null;
    // Only collections without counts are cached by their id string; with counts a new collection
    // is built on every call.
    if( sCountsList == null ) {
      dynDatasCollection = COLL_CVG_DYN_DATA_CACHE.get( sCoverablesList );
      if( dynDatasCollection == null ) {
        // The list is kept in the given order, not sorted, and is keyed by the raw input string,
        // so "1 2" and "2 1" are distinct entries.
        String[] elemIds = sCoverablesList.split( " " ); //$NON-NLS-1$
        dynDatasCollection = new CvgDynamicDataCollection( createCoverageDynamicData( elemIds ) );
        COLL_CVG_DYN_DATA_CACHE.put( sCoverablesList, dynDatasCollection );
      }
    }
    else {
      // Ids and counts are paired by position, e.g. "3 7" with "1 0" gives line 3 hit once and
      // line 7 hit zero times.
      String[] elemIds = sCoverablesList.split( " " ); //$NON-NLS-1$
      String[] counts = sCountsList.split( " " ); //$NON-NLS-1$

      // Mismatched lengths yield null rather than a partial collection; callers must handle null.
      if( elemIds.length != counts.length ) {
        return null;
      }

      dynDatasCollection = new CvgDynamicDataCollection( createCoverageDynamicData( elemIds, counts ) );
    }
    return dynDatasCollection;
  }

  /**
   * Precondition: the list is already sorted, because the space-joined ids form the
   * key, e.g. ids 3, 7, 12 give key "3 7 12", matching the key the string-based
   * getDynamicDataCollection uses for the same list. An empty list gets a new, uncached collection.
   */
  private static CvgDynamicDataCollection getWeakCollectionCoverageDynamicData( List<CoverageDynamicData> sortedElemIdsList ) {
    if( sortedElemIdsList.isEmpty() ) {
      return new CvgDynamicDataCollection( sortedElemIdsList );
    }
    Iterator<CoverageDynamicData> elemIdsIter = sortedElemIdsList.iterator();

    // The list is non-empty here, so the first element can be read without a hasNext check.
    StringBuilder sbCoverablesList = new StringBuilder( elemIdsIter.next().getCoverableElementId() );
    while( elemIdsIter.hasNext() ) {
      sbCoverablesList.append( " " ); //$NON-NLS-1$ 
      sbCoverablesList.append( elemIdsIter.next().getCoverableElementId() );
    }
    String sCoverablesList = sbCoverablesList.toString();

    CvgDynamicDataCollection dynDatasCollection = COLL_CVG_DYN_DATA_CACHE.get( sCoverablesList );
    // Same check-then-put race as getWeakDynamicData: concurrent callers may each create and store
    // a collection.
    if( dynDatasCollection == null ) {
      dynDatasCollection = new CvgDynamicDataCollection( sortedElemIdsList );
      COLL_CVG_DYN_DATA_CACHE.put( sCoverablesList, dynDatasCollection );
    }
    return dynDatasCollection;
  }

  private static List<CoverageDynamicData> createCoverageDynamicData( String[] elemIds ) {
    List<CoverageDynamicData> data = new ArrayList<CoverageDynamicData>( elemIds.length );
    for( String elemId : elemIds ) {
      data.add( getWeakDynamicData( elemId ) );
    }
    return data;
  }

  private static List<CoverageDynamicData> createCoverageDynamicData( String[] elemIds, String[] counts ) {
    List<CoverageDynamicData> data = new ArrayList<CoverageDynamicData>( elemIds.length );
    for( int i = 0; i < elemIds.length; ++i ) {
      // Extended data is created fresh per call and bypasses the weak cache; a non-numeric count
      // throws NumberFormatException.
      data.add( new ExtendedDynamicData( elemIds[i], Integer.parseInt( counts[i] ) ) );
    }
    return data;
  }

  /**
   * These instances are created after the caches in static initialization; they are only read from
   * methods, which run once the class is initialized.
   */
  private static final DecisionDynamicDataComparator DECISION_CVG_COMPARATOR = new DecisionDynamicDataComparator();
  private static final LineDynamicDataComparator LINE_CVG_COMPARATOR = new LineDynamicDataComparator();
}
