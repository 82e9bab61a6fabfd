package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.diagnostic.ITimeStatData;
import com.ellelia.xtest.common.diagnostic.ITimeStatProvider;
import com.ellelia.xtest.common.diagnostic.MemoryUsageCountersManager;
import com.ellelia.xtest.common.diagnostic.MinMaxAvgCounter;
import com.ellelia.xtest.common.diagnostic.UStatistics;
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
 * XML Reports storage for XTest statistics.
 */
public final class StatisticsXmlStorage{

  //
  //Constants
  //

  private final static String CHECKER_IDS_ATTRIBUTE = "checkerIds";

  //
  //Constructors
  //

  /*
   * Private constructor, avoided statistics class instantiation.
   */
  private StatisticsXmlStorage(){
    // no code here
  }

  /**
   * Creates the Statistics element of the core session with a merge point
   * for history statistics.
   *
   * @param document XTest statistics data XML document.
   *
   * @return Statistics element, or <code>null</code> if statistics are turned off.
   *
   * Statistics data:
   * <pre>
   * <![CDATA[
   * &#60;Statistics &#62;
   * 	&#60;mergePnt id = "historyStatistics" &#62;
   * 	&#60;/mergePnt&#62;
   * &#60;/Statistics&#62;
   * ]]>
   * </pre>
   *
   */
  static public Element storeCoreSession(Document document){
    // When statistics are off, callers get null and must not append it.
    if( UStatistics.isOff() ){
      return null;
    }

    Element statistics = document.createElement(StatisticsHistoryData.TAG_NAME);

    // Create merge point which enable adding history data and statistics charts
    Element mergePnt = document.createElement("mergePnt");
    mergePnt.setAttribute("id", "historyStatistics");
    statistics.appendChild(mergePnt);

    return statistics;
  }

  /**
   * Create statistics data for XTest session.
   *
   * @param document XTest session data XML document.
   * @param data XTest session data xml tree element where statistics data will be stored.
   * @param genInfo {@link PartialReportGenerationInfo} information about partial report generation.
   */
  static public void storeSessionData(Document document, Element data, PartialReportGenerationInfo genInfo){
    // When statistics are off, data is left untouched.
    if( UStatistics.isOff() ){
      return;
    }

    // Statistics is the element that createHistory() later looks for in the reporting document, so
    // this tag name links the two passes.
    Element elem = document.createElement(StatisticsHistoryData.TAG_NAME);
    data.appendChild(elem);
    Element hdElem = createStatisticsHistoryData(document, genInfo);
    elem.appendChild(hdElem);
  }

  /**
   * Stores report settings dependent Xtest statistics data to XML document.
   *
   * @param sSessionTag Xtest session tag.
   * @param document XML document in which history data will be stored.
   * @param rootElem Element to which the history merge point is appended.
   * @param reportingDocument XML document containing session data with statistics.
   * @param historyFactory XTest reports history providers factory.
   * @param reportSettings XTest settings for reports generation.
   * @param generatorSettings Reports generator settings.
   * @param bPublishToShareHistory Whether history should be published.
   *
   * See {@link #storeSessionData(Document, Element, PartialReportGenerationInfo)} method for documentation structure.
   *
   * @throws ReportException If error occurs XML or History storage management.
   */

  static public void storeReportSettingsDependentData(String sSessionTag, Document document, Element rootElem,
                                                Document reportingDocument, IReportsHistoryProvidersFactory historyFactory,
                                                ReportSettings reportSettings, ReportsGeneratorSettings generatorSettings,
                                                boolean bPublishToShareHistory) throws ReportException
  {
    Element hdata = null;

    // An explicit publish request overrides the report setting. History is built if either one
    // asks for it.
    boolean bIsHistoryEnabled = bPublishToShareHistory || reportSettings.isPublishHistoryToShare();

    // History is built only when all of these hold: statistics are on, graphs are wanted, and the
    // factory reports history as available. Otherwise hdata stays null and nothing is appended.
    if( bIsHistoryEnabled && !UStatistics.isOff() && generatorSettings.getGenerateGraphs()){
      if(historyFactory.isHistoryAvailable()){
        hdata = createHistory(sSessionTag, document, reportingDocument, historyFactory, reportSettings );
      }
    }

    // The merge point is added only together with history data, so rootElem never gets an empty
    // historyStatistics point.
    if( reportSettings.isStatisticsEnabled() && hdata != null ){

      // Create merge point which enable adding history data and statistics charts
      Element mergePnt = document.createElement( "mergePnt" );
      mergePnt.setAttribute( "id", "historyStatistics" );
      rootElem.appendChild( mergePnt );

      mergePnt.appendChild( hdata );
    }
  }

  //
  //Private methods
  //

  /**
   * Create HistoryData node for session statistics data.
   *
   * @param document XTest statistics data XML document.
   * @param genInfo {@link PartialReportGenerationInfo} information about partial report generation.
   *
   * @return XML tree leaf containing string attributes: statistic ids, statistic values, checker ids, session start time.
   */
  static private Element createStatisticsHistoryData(Document document, PartialReportGenerationInfo genInfo) {
    long lSessionStartTime = genInfo.getSessionData().getSessionStartTime();
    StatisticsHistoryData sessionData = new StatisticsHistoryData(lSessionStartTime);

    // Add total elapsed time statistics data.
    sessionData.addStatisticsData("session_total_time", (System.currentTimeMillis() - lSessionStartTime) / 1000 );

    ITimeStatData[] aStats = genInfo.getTimeStatistics();
    for(ITimeStatData stat : aStats){

      ITimeStatProvider statProvider = stat.getProvider();

      sessionData.addStatisticId( statProvider.getId() );

      long lTime = stat.getTime();
      // A negative time is left out of the numbers, but the provider id above is still recorded.
      // The ids list can therefore hold ids that have no value.
      if( lTime >= 0 ){
        // Milliseconds are truncated to whole seconds, so 1999 ms is stored as 1 and anything
        // under 1000 ms is stored as 0.
        sessionData.addStatisticsData( statProvider.getId(), lTime / 1000 );
      }
    }

    return sessionData.store(document);
  }

  
  private static Element createHistory(String sSessionTag, Document document, Document sessionDataDoc,
                                           IReportsHistoryProvidersFactory historyFactory, ReportSettings reportSettings)
    throws ReportException{
    Element docElem = sessionDataDoc.getDocumentElement();
    StatisticsHistoryData hdata = null;
    try{
      // No Statistics element means statistics were off when the session data was written. In that
      // case there is no history to build, and null tells the caller to add no merge point.
      Element statistics = XMLUtil.findNodeByName2(docElem, StatisticsHistoryData.TAG_NAME);
      if(statistics == null){
        return null;
      }
      hdata = StatisticsHistoryData.read(statistics);
    } catch(XMLReadException xmlre){
      throw new ReportException(xmlre);
    } catch(XMLException xmle){
      throw new ReportException(xmle);
    }

    // The graph start date is read in the two-digit-year US form MM/dd/yy.
    Date historyStartDate = ReportsHistoryUtil.parseDate(reportSettings.getGraphStartDate(), "MM/dd/yy");
    IReportsHistoryManager histmgr = StatisticsHistoryUtil.createHistoryManager(historyFactory, sSessionTag,
                                                                            hdata.getSessionStartTime(), historyStartDate,
                                                                            hdata.getAllStatisticIds(), false);

    MemoryUsageCountersManager memCountersManager = UStatistics.getMemoryUsageCountersManager();
    if(memCountersManager != null){
      MinMaxAvgCounter aStatisticsCounters[] = memCountersManager.getMemUsageCounters();
      // Only as many memory counters are added as there are graph colors. Counters past
      // GRAPH_COLORS.length are dropped.
      for(int i = 0; i < aStatisticsCounters.length && i < StatisticsHistoryUtil.GRAPH_COLORS.length; ++i){
        String sMemStatId = aStatisticsCounters[i].getName();
        int maxMemUsage = aStatisticsCounters[i].getMaxValue();

        // The memory maxima go into hdata after the history manager was built from
        // getAllStatisticIds(). That means fill() passes on ids that were not in the id list given
        // to createHistoryManager.
        hdata.addStatisticsData(sMemStatId, maxMemUsage);
      }
    }
    // The data must be filled in before saveHistory(), or the saved history would not include this
    // session's numbers.
    hdata.fill(histmgr);
    histmgr.saveHistory();
    return histmgr.storeHistory(document);
  }

  //
  //Inner types
  //

  /**
   * Class encapsulating information about statistics history data
   * which is to be stored in XML tree.
   */
  static
  private final class StatisticsHistoryData{

    /**
     * XML tag name under which statistics history data information is stored.
     */
    static private final String TAG_NAME = "Statistics";

    private final long _sessionStartTime;
    private final Map<String, Long> _statisticsData;
    private final List<String> _statisticIds;


    private StatisticsHistoryData(long sessionStartTime){
      _sessionStartTime = sessionStartTime;
      _statisticIds = new ArrayList<String>();
      _statisticsData  = new HashMap<String, Long>();
    }

    /**
     * Current tested session start time.
     * @return Current session start time.
     */
    public long getSessionStartTime(){
      return _sessionStartTime;
    }


    /**
     * Returns array of all statistics IDs
     * @return Array of all statistics IDs.
     */
    public String[] getAllStatisticIds(){
      return _statisticIds.toArray(new String[_statisticIds.size()]);
    }

    /**
     * Returns list of statistics IDs for which data (number) was added.
     * @return List of statistics IDs for which data (number) was added.
     */
    public String[] getStatisticDataIds(){
      Set<String> statisticsTypes = _statisticsData.keySet();
      return statisticsTypes.toArray(new String[statisticsTypes.size()]);
    }

    /**
     * Returns statistics number for specified statistic type.
     * @param sStatisticId Statistic ID.
     * @return Statistics number associated with specified statistic type.
     */
    public long getValue(String sStatisticId){
      // This throws NullPointerException for an id that has no value. It is only safe for ids
      // taken from getStatisticDataIds().
      return _statisticsData.get(sStatisticId).longValue();
    }

    /**
     * Add ID of the statistic
     * @param sCheckerId Checker ID to add.
     */
    public void addStatisticId(String sCheckerId){
      // Duplicate ids are kept, and the order of adding is the order written to checkerIds.
      _statisticIds.add(sCheckerId);
    }

    /**
     * Adds statistic id and value to statistics data.
     * @param sRuleId Statistic ID.
     * @param lNum Value of the specified statistic.
     */
    public void addStatisticsData(String sRuleId, long lNum){
      // Adding the same id again overwrites the earlier value, so the last value wins.
      _statisticsData.put(sRuleId, lNum);
    }

    /**
     * Stores statistics history data in XML document.
     * @param document XML document in which history data will be stored.
     * @return XML tree leaf containing string attributes: statistic ids, statistic values, checker ids, session start time.
     *
     *    ids="statistic id 1;statistic id 2"
     *    nums="statistic value;statistic value"
     *    checkerIds="checker id 1;checker id 2"
     *    startTime="session start time in miliseconds"
     */
    public Element store(Document document) {
      // Ids must not contain ';', because read() splits on it and an id with ';' in it would break
      // into two.
      StringBuffer sbIds = new StringBuffer();
      StringBuffer sbValues = new StringBuffer();

      // HashMap order is not fixed, but ids and nums come from one pass over the same entries, so
      // their positions still match each other.
      Iterator<Map.Entry<String, Long>> dataIter = _statisticsData.entrySet().iterator();

      while(dataIter.hasNext()){
        Map.Entry<String, Long> entry = dataIter.next();
        String sId = entry.getKey();
        long value = entry.getValue().longValue();

        sbIds.append(sId);
        sbValues.append(value);

        // The separator goes in only between entries, so one entry gives "id" and "value" with no
        // trailing ';'. Both buffers walk the same iterator, which keeps the n-th id lined up with
        // the n-th value.
        if( dataIter.hasNext() ){
          sbIds.append(";");
          sbValues.append(";");
        }
      }

      StringBuffer sbCheckerIds = new StringBuffer();
      for ( Iterator<String> iter = _statisticIds.iterator(); iter.hasNext(); ){
        String sId = iter.next();

        sbCheckerIds.append(sId);

        if( iter.hasNext() ){
          sbCheckerIds.append(";");
        }
      }

      Map<String, String> attrMap = new HashMap<String, String>();
      attrMap.put("ids", sbIds.toString());
      attrMap.put("nums", sbValues.toString());
      attrMap.put(StatisticsXmlStorage.CHECKER_IDS_ATTRIBUTE, sbCheckerIds.toString());
      attrMap.put("startTime", Long.toString(_sessionStartTime));

      Element elem = XMLUtil.createElement(document, "HistoryData", attrMap);

      return elem;
    }

    /**
     * Reads statistics history data stored in statistics XML element.
     * See {@link #store(Document)}
     * for details about XML structure of HistoryData XML tree leaf.
     * @param statisticsElement Statistics XML element - root tag of statitsics history information.
     * @return StatisticsHistoryData object containing data about statistic numbers.
     * @throws XMLException In case of XML content error, incl. parsing and conversion errors.
     */
    static public StatisticsHistoryData read(Element statisticsElement) throws XMLException{
      Element histDataElement = XMLUtil.findNodeByName(statisticsElement, "HistoryData");
      // HistoryData must carry startTime, because the session time is read from it before anything
      // else.
      long sessionStartTime = XMLUtil.getLongAttribute(histDataElement, "startTime");

      StatisticsHistoryData data = new StatisticsHistoryData(sessionStartTime);

      // Read and add Statistic/Checker IDs and data included in their keys.
      String sIds = XMLUtil.getAttribute(histDataElement, "ids");
      String sValues = XMLUtil.getAttribute(histDataElement, "nums");

      StringTokenizer idsTokenizer = new StringTokenizer(sIds, ";");
      StringTokenizer valuesTokenizer = new StringTokenizer(sValues, ";");

      // Ids and values are paired by position, and the loop stops at the shorter list, so extra
      // tokens on either side are dropped without an error. StringTokenizer skips empty tokens, so
      // an empty value such as "a;;b" shifts every later pairing.
      while( idsTokenizer.hasMoreTokens() && valuesTokenizer.hasMoreTokens() ){
        String sStatisticsTypeId = idsTokenizer.nextToken();
        String sValue = valuesTokenizer.nextToken();
        long value = 0;

        try{
          // A value that is not a long turns the whole read into an XMLException, so one bad
          // number fails the history for the session rather than being skipped.
          value = Long.parseLong(sValue);
        } catch( NumberFormatException nfe ){
          throw new XMLException("Long expected.", nfe);
        }

        data.addStatisticsData(sStatisticsTypeId, value);
      }

      String sCheckerIds = XMLUtil.getAttribute(histDataElement, StatisticsXmlStorage.CHECKER_IDS_ATTRIBUTE);
      // An empty checkerIds attribute gives no ids, since the tokenizer yields nothing for it.
      StringTokenizer checkerIdsTokenizer = new StringTokenizer(sCheckerIds, ";");
      while( checkerIdsTokenizer.hasMoreTokens() ){
        data.addStatisticId(checkerIdsTokenizer.nextToken());
      }

      return data;
    }

    /**
     * Fills history manager with statistics information.
     * @param historyManager Source History Manager to fill.
     */
    public void fill(IReportsHistoryManager historyManager){
      String asStatisticsTypeIds[] = getStatisticDataIds();

      for( String sStatisticsTypeId : asStatisticsTypeIds ){
        // Values are handed to the history manager as decimal strings.
        String sValue = String.valueOf(getValue(sStatisticsTypeId));

        historyManager.addInfo(sStatisticsTypeId, sValue);
      }
    }

  }

}
