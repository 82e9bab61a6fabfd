/*
 * Writes and reads the "Statistics" parts of a report's XML. storeSessionData records one
 * HistoryData element per session. It holds the session start time, the elapsed session seconds,
 * each time provider's seconds and the list of provider ids, all packed into attributes as
 * semicolon-joined strings. createHistory later finds that element in the session data document
 * and reads it back into a StatisticsHistoryData. It adds the peak memory usage counters, pushes
 * every value into a history manager, saves the history and renders it into the report document.
 * storeCoreSession emits an empty "mergePnt" with id "historyStatistics".
 * storeReportSettingsDependentData emits the same kind of merge point, but with the rendered
 * history inside it.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.diagnostic.ITimeStatData;
import com.ellelia.xtest.common.diagnostic.ITimeStatProvider;
import com.ellelia.xtest.common.diagnostic.UStatistics;
import com.ellelia.xtest.common.diagnostic.MemoryUsageCountersManager;
import com.ellelia.xtest.common.diagnostic.MinMaxAvgCounter;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLReadException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;
import com.ellelia.xtest.reports.internal.history.IReportsHistoryManager;
import com.ellelia.xtest.reports.internal.history.ReportsHistoryUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class for a reports statistics storage.
 */
public final class StatisticsXmlStorage {

  /**
   * Attribute name used both by store and by read, so the written and parsed HistoryData element
   * must agree on it.
   */
  private static final String CHECKER_IDS_ATTRIBUTE = "checkerIds";

  private StatisticsXmlStorage(){}

  /*----------------------------------------------------------------------------------*/
  /** Stores statistics for all sessions. */
  public static Element storeCoreSession( Document document )
  {
    // When statistics are off the caller receives null instead of an element, so it must check
    // before appending.
    if( UStatistics.isOff() ) {
      return null;
    }

    // The returned element is not attached to the document; the caller appends it, together with
    // its empty merge point.
    Element statisticsElement = document.createElement( "Statistics" );
    Element historyMergePoint = document.createElement( "mergePnt" );
    historyMergePoint.setAttribute( "id", "historyStatistics" );
    statisticsElement.appendChild( historyMergePoint );
    return statisticsElement;
  }

  /*----------------------------------------------------------------------------------*/
  /** Stores statistics data for session.
    * Used for historical data, which is connected only with session.
    */
  public static void storeSessionData( Document document, Element parentElement,
                                        PartialReportGenerationInfo generationInfo )
  {
    if( UStatistics.isOff() ) {
      return;
    }

    // The element is named "Statistics" because createHistory later looks it up by that exact name
    // in the session data document.
    Element statisticsElement = document.createElement( "Statistics" );
    parentElement.appendChild( statisticsElement );

    Element historyDataElement = createStatisticsHistoryData( document, generationInfo );
    statisticsElement.appendChild( historyDataElement );
  }

  /*----------------------------------------------------------------------------------*/
  /** Stores the history statistics when publishing, graphs and history are enabled. */
  public static void storeReportSettingsDependentData( String sSessionTag,
                                                        Document document,
                                                        Element root,
                                                        Document sessionDataDocument,
                                                        IReportsHistoryProvidersFactory historyFactory,
                                                        ReportSettings reportSettings,
                                                        ReportsGeneratorSettings reportGeneratorSettings,
                                                        boolean bPublish )
                                                        throws ReportException
  {
    Element historyElement = null;
    // History is published either on an explicit publish or when the settings ask for sharing, and
    // either one is enough.
    final boolean bPublishHistory = bPublish || reportSettings.isPublishHistoryToShare();
    // All four conditions must hold; otherwise historyElement stays null and nothing below is
    // appended to root.
    if( bPublishHistory && !UStatistics.isOff() && reportGeneratorSettings.getGenerateGraphs() &&
        historyFactory.isHistoryAvailable() ) {
      historyElement = createHistory( sSessionTag, document, sessionDataDocument,
                                      historyFactory, reportSettings );
    }

    // Statistics being enabled is checked separately from the condition above. A history can
    // therefore be built and saved by createHistory, yet not be attached to root.
    if( reportSettings.isStatisticsEnabled() && historyElement != null ) {
      Element mergePoint = document.createElement( "mergePnt" );
      mergePoint.setAttribute( "id", "historyStatistics" );
      root.appendChild( mergePoint );
      mergePoint.appendChild( historyElement );
    }
  }

  /*----------------------------------------------------------------------------------*/
  /** Creates statistics data for session.
    * Statistics data is numbers, which will be shown on graphs.
    * For example:
    * UCOPR: 10, where UCOPR is statistic type id, and 10 is number that corresponds to
    * this statistics type.
    */
  private static Element createStatisticsHistoryData( Document document,
                                                      PartialReportGenerationInfo generationInfo )
  {
    // The start time also becomes the stored session start, so later history reading uses the same
    // value.
    long lStartTime = generationInfo.getSessionData().getSessionStartTime();
    StatisticsHistoryData statisticsData = new StatisticsHistoryData( lStartTime );

    // Elapsed time is converted from milliseconds to whole seconds by integer division, so 125,900
    // ms elapsed is stored as 125.
    statisticsData.addStatisticsData( "session_total_time",
                                      (System.currentTimeMillis() - lStartTime)/1000 );

    // Each provider id is recorded as a statistic id, even when its time is negative. Only
    // non-negative times also get a value, truncated to seconds, so 2,999 ms becomes 2.
    for( ITimeStatData stat : generationInfo.getTimeStatistics() ) {
      ITimeStatProvider statProvider = stat.getProvider();
      statisticsData.addStatisticId( statProvider.getId() );
      long lTime = stat.getTime();
      if( lTime >= 0 ) {
        statisticsData.addStatisticsData( statProvider.getId(), lTime / 1000 );
      }
    }

    return statisticsData.store( document );
  }

  /**
   * Creates report history. Statistics data stored for the session is read back,
   * mixed with current memory usage statistics and saved to the history again.
   */
  private static Element createHistory( String sSessionTag,
                                        Document document,
                                        Document sessionDataDocument,
                                        IReportsHistoryProvidersFactory historyFactory,
                                        ReportSettings reportSettings )
  throws ReportException {
    Element docElement = sessionDataDocument.getDocumentElement();
    StatisticsHistoryData data = null;
    try {
      // A session data document with no Statistics element yields null, and the caller then
      // attaches no history.
      Element statisticsElement = XMLUtil.findNodeByName2( docElement, "Statistics" );
      if( statisticsElement == null ) {
        return null;
      }
      data = StatisticsHistoryData.read( statisticsElement );
    } catch( XMLReadException xmlre ) {
      // Both kinds of XML failure are wrapped unchanged in ReportException, the only checked
      // exception this method declares.
      throw new ReportException( xmlre );
    } catch( XMLException xmle ) {
      throw new ReportException( xmle );
    }

    // The graph start date setting is parsed with the two-digit-year pattern month/day/year.
    Date historyStartDate = ReportsHistoryUtil.parseDate( reportSettings.getGraphStartDate(),
                                                          "MM/dd/yy" );
    // The manager receives every recorded provider id, including ids whose time was negative and
    // so carry no value.
    IReportsHistoryManager historyManager =
      StatisticsHistoryUtil.createHistoryManager( historyFactory, sSessionTag,
                                                  data.getSessionStartTime(), historyStartDate,
                                                  data.getAllStatisticIds(), false );
    MemoryUsageCountersManager memCountersManager = StatisticsHistoryUtil.getCountersManager();

    if( memCountersManager != null ) {
      MinMaxAvgCounter[] aStatisticsCounters = memCountersManager.getMemUsageCounters();
      // At most as many counters as there are graph colours are used, so with five counters and
      // three colours only the first three are added. Because addStatisticsData replaces entries,
      // a counter whose name equals an existing id overwrites that value.
      for( int i = 0; i < aStatisticsCounters.length && i < StatisticsHistoryUtil.GRAPH_COLORS.length; i++ ) {
        String sMemStatId = aStatisticsCounters[ i ].getName();
        int maxMemUsage = aStatisticsCounters[ i ].getMaxValue();
        data.addStatisticsData( sMemStatId, maxMemUsage );
      }
    }

    // The values must be filled in before saveHistory, so that the saved history includes this
    // session and the memory peaks. The history is then rendered into the report document.
    data.fill( historyManager );
    historyManager.saveHistory();

    return historyManager.storeHistory( document );
  }

  /**
   * Class for storing and loading basic statistics information needed to
   * generate history report.
   */
  private final static class StatisticsHistoryData {

    /**
     * Start of the session in milliseconds, written as the startTime attribute and read back from
     * it.
     */
    private final long _sessionStartTime;
    /**
     * Provider ids in insertion order, duplicates kept; stored in the checker ids attribute.
     */
    private final List<String> _statisticIds;
    /**
     * One value per statistic id; a later value for the same id replaces the earlier one.
     */
    private final Map<String, Long> _statisticsData; // <statistics_type_id, value>

    private StatisticsHistoryData( long sessionStartTime )
    {
      _sessionStartTime = sessionStartTime;
      _statisticIds     = new ArrayList<String>();
      _statisticsData   = new HashMap<String, Long>();
    }

    public long getSessionStartTime()
    {
      return _sessionStartTime;
    }

    public String[] getAllStatisticIds()
    {
      return _statisticIds.toArray( new String[ _statisticIds.size() ] );
    }

    public String[] getStatisticDataIds()
    {
      // Order follows HashMap iteration, which is unspecified, so callers must not rely on it.
      Set<String> statisticsTypes = _statisticsData.keySet();
      return statisticsTypes.toArray( new String[ statisticsTypes.size() ] );
    }

    public long getValue( String sStatisticId )
    {
      // Throws NullPointerException for an id without a value; fill only asks for ids taken from
      // the map's own keys.
      return _statisticsData.get( sStatisticId ).longValue();
    }

    public void addStatisticId( String sCheckerId )
    {
      _statisticIds.add( sCheckerId );
    }

    /**
     * Adds some number for given statistics type id.
     * For example called "addStatisticData( "UCOPR", 10)" means: add statistics
     * type of id = "UCOPR" and add number "10" to this type.
     */
    public void addStatisticsData( String sStatisticId, long lValue )
    {
      // Despite the word "add", put replaces any earlier value for the id rather than summing with
      // it.
      _statisticsData.put( sStatisticId, Long.valueOf( lValue ) );
    }

    public Element store( Document document )
    {
      StringBuffer sbIds = new StringBuffer();
      StringBuffer sbValues = new StringBuffer();
      // store in the same order
      Iterator<Map.Entry<String,Long>> dataIter = _statisticsData.entrySet().iterator();
      // Ids and values are appended in the same pass, so position n in one string matches position
      // n in the other. Separators go only between entries, so {a=3, b=5} becomes ids "a;b" and
      // nums "3;5" with no trailing semicolon.
      while( dataIter.hasNext() ) {
        Map.Entry<String,Long> entry = dataIter.next();
        String sId = entry.getKey();
        long value = entry.getValue().longValue();

        sbIds.append( sId );
        sbValues.append( value );
        if( dataIter.hasNext() ) {
          sbIds.append( ";" );
          sbValues.append( ";" );
        }
      }
      // Provider ids are joined in list order with the same separator scheme.
      StringBuffer sbCheckerIds = new StringBuffer();
      Iterator<String> iter = _statisticIds.iterator();
      while( iter.hasNext() ) {
        sbCheckerIds.append( iter.next() );
        if( iter.hasNext() ) {
          sbCheckerIds.append( ";" );
        }
      }
      Map<String, String> attrMap = new HashMap<String, String>();
      attrMap.put( "ids", sbIds.toString() );
      attrMap.put( "nums", sbValues.toString() );
      attrMap.put( CHECKER_IDS_ATTRIBUTE, sbCheckerIds.toString() );
      // store session start time for all statistic info
      attrMap.put( "startTime", Long.toString( _sessionStartTime ) );

      // All four attributes are set on a single new HistoryData element, which is returned
      // unattached.
      return XMLUtil.createElement( document, "HistoryData", attrMap );
    }

    public static StatisticsHistoryData read( Element statisticsElement )
    throws XMLException {
      Element histDataElement = XMLUtil.findNodeByName( statisticsElement, "HistoryData" );
      long sessionStartTime = XMLUtil.getLongAttribute( histDataElement, "startTime" );
      StatisticsHistoryData data = new StatisticsHistoryData( sessionStartTime );

      String sIds = XMLUtil.getAttribute( histDataElement, "ids" );
      String sValues = XMLUtil.getAttribute( histDataElement, "nums" );

      // StringTokenizer skips empty tokens, so an empty attribute yields no entries. The loop
      // stops at the shorter of the two lists, so surplus ids or values are silently dropped.
      StringTokenizer idsTokenizer = new StringTokenizer( sIds, ";" );
      StringTokenizer valuesTokenizer = new StringTokenizer( sValues, ";" );
      while( idsTokenizer.hasMoreTokens() && valuesTokenizer.hasMoreTokens() ) {
        String sStatisticsTypeId = idsTokenizer.nextToken();
        String sValue = valuesTokenizer.nextToken();
        long value = 0;
        try {
          // A non-numeric value aborts the whole read with an XMLException instead of being
          // skipped.
          value = Long.parseLong( sValue );
        } catch( NumberFormatException nfe ) {
          throw new XMLException( "Long expected.", nfe );
        }

        data.addStatisticsData( sStatisticsTypeId, value );
      }

      String sCheckerIds = XMLUtil.getAttribute( histDataElement, CHECKER_IDS_ATTRIBUTE );
      // Ids are restored in stored order, which keeps the order the history manager receives in
      // createHistory.
      StringTokenizer checkerIdsTokenizer = new StringTokenizer( sCheckerIds, ";" );
      while( checkerIdsTokenizer.hasMoreTokens() ) {
        data.addStatisticId( checkerIdsTokenizer.nextToken() );
      }
      return data;
    }

    /**
     * Writes statistics info from this object to statistics history object
     * (provided as method param).
     */
    public void fill( IReportsHistoryManager historyManager )
    {
      // Each value is passed to the manager as its decimal string, one addInfo call per id that
      // has a value.
      String[] asStatisticsTypeIds = getStatisticDataIds();
      for( String sStatisticsTypeId : asStatisticsTypeIds ) {
        String sValue = String.valueOf( getValue( sStatisticsTypeId ) );
        historyManager.addInfo( sStatisticsTypeId, sValue );
      }
    }
  }
}
