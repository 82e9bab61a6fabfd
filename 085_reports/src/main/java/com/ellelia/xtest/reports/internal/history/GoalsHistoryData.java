package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLReadException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.storage.GoalsStatistics;
import com.ellelia.xtest.results.api.IGoalsInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stores goals history data read from session data.
 */
public final class GoalsHistoryData {

  /**
   * The two arrays are kept as given, with no copy; read() sizes _aValues to the goal count, but
   * the constructor does not check that they match.
   */
  private final long _sessionStartTime;
  private final String[] _aActiveGoalsIds;
  private final int[] _aValues;
  private final int _totalValue;

  private GoalsHistoryData( long sessionStartTime, String[] asActiveGoalsIds, int[] aGoalsValues, int total ) {
    _sessionStartTime = sessionStartTime;
    _aActiveGoalsIds = asActiveGoalsIds;
    _aValues = aGoalsValues;
    _totalValue = total;
  }

  /**
   * Returns time when testing session was started.
   */
  public long getSessionStartTime() {
    return _sessionStartTime;
  }

  /**
   * Returns ids of used goals.
   */
  public String[] getActiveGoalsIds() {
    return _aActiveGoalsIds;
  }

  /**
   * Stores itself in DOM xml element.
   * @param document document to create xml element in
   * @return created XML element
   */
  public Element store( final Document document ) {
    // Values are joined with ";" and no trailing separator, e.g. {3, 0, 7} becomes "3;0;7"; read()
    // splits on the same separator.
    StringBuffer sbTasks = new StringBuffer();
    for (int i = 0; i < _aValues.length; i++) {
      sbTasks.append(_aValues[i]);
      if ( i != _aValues.length - 1 ) {
        sbTasks.append( ";" );
      }
    }

    StringBuffer sbGoals = new StringBuffer();
    // A goal id holding ";" would split into two ids when read back.
    for (int i = 0; i < _aActiveGoalsIds.length; i++) {
      sbGoals.append(_aActiveGoalsIds[i]);
      if ( i != _aActiveGoalsIds.length - 1 ) {
        sbGoals.append( ";" );
      }
    }

    Map attrMap = new HashMap();
    attrMap.put( "total", UInteger.get( _totalValue ) );
    attrMap.put( "startTime", Long.toString( _sessionStartTime ) );
    attrMap.put( "tsks", sbTasks.toString() );
    attrMap.put("goals", sbGoals.toString());

    return XMLUtil.createElement( document, "HistoryData", attrMap );
  }

  /**
   * Reads data from <code>Goals</code> of session.
   * @param goalsElement <code>Goals</code> element of session data
   * @return goals history data or <code>null</code> if <code>HistoryData</code> element cannot be
   *         retrieved
   * @throws XMLException when error occurs during parsing history data
   */
  public static GoalsHistoryData read( Element goalsElement )throws XMLException {
    Element histDataElement = XMLUtil.findNodeByName2( goalsElement, "HistoryData" );
    if ( histDataElement == null ) {
      return null;
    }

    long sessionStartTime = XMLUtil.getLongAttribute( histDataElement, "startTime" );
    int total = XMLUtil.getIntAttribute( histDataElement, "total" );
    String sTasks = XMLUtil.getAttribute( histDataElement, "tsks" );
    String sActiveGoals = XMLUtil.getAttribute( histDataElement, "goals" );

    // StringTokenizer drops empty tokens, so "a;;b" reads as two goals, and an empty attribute
    // gives no goals.
    StringTokenizer goalsTokenizer = new StringTokenizer(sActiveGoals, ";");
    StringTokenizer tasksTokenizer = new StringTokenizer(sTasks, ";");

    List<String> goals = new ArrayList<String>();
    while ( goalsTokenizer.hasMoreTokens() ) {
      String sGoalId = goalsTokenizer.nextToken();
      goals.add( sGoalId );
    }

    // The value array always has one slot per goal. Extra task tokens are ignored and missing ones
    // stay 0, e.g. goals "a;b;c" with tsks "4;5" gives {4, 5, 0}.
    int[] aValues = new int[goals.size()];
    for ( int i = 0; tasksTokenizer.hasMoreTokens() && i < aValues.length; i++ ) {
      int value = 0;
      try {
        value = Integer.parseInt( tasksTokenizer.nextToken() );
      }catch ( NumberFormatException nfe ) {
        // A non-numeric task token fails the whole read, not just that one value.
        throw new XMLException( "Integer value expected.", nfe );
      }

      aValues[i] = value;
    }

    return new GoalsHistoryData( sessionStartTime, goals.toArray( new String[goals.size()] ), aValues, total );
  }

  /**
   * Fills provided <code>IReportsHistoryManager</code> with data from this object.
   * @param historyManager manager to fill
   */
  public void fill( IReportsHistoryManager historyManager ) {
    String[] asActiveGoalsIds = getActiveGoalsIds();
    // Guards against a length mismatch; only pairs present in both arrays are added, under the
    // "gl_" prefix the goals graph categories use.
    int minSize = Math.min(asActiveGoalsIds.length, _aValues.length);
    for (int i = 0; i < minSize; i++) {
      historyManager.addInfo("gl_" + asActiveGoalsIds[i], String.valueOf( _aValues[i]));
    }
    // The total is added under "total", which matches TOTAL_TASKS_CATEGORY.
    historyManager.addInfo( "total", String.valueOf( _totalValue ) );
  }

  /**
   * Creates <code>HistoryData</code> element for new session data.
   * @param document document to create element in
   * @param generationInfo session data
   * @param statistics session statistics
   * @return created <code>HistoryData</code> element or <code>null</code> if goals support is disabled
   */
  public static Element createHistoryData( Document document, PartialReportGenerationInfo generationInfo, GoalsStatistics statistics ) {
    IGoalsInfo goalsInfo = statistics.getGoalsInfo();
    if ( goalsInfo == null ) {
      return null;
    }

    String[] asActiveGoals = goalsInfo.getActiveGoalIds();
    int[] aValues = new int[asActiveGoals.length];
    for ( int i = 0; i < aValues.length; i++ ) {
      // Counts tasks per goal with the same first argument, 1, that the total uses below.
      aValues[i] = statistics.getTasksCount( 1, asActiveGoals[i] );
    }

    long sessionStartTime = generationInfo.getSessionData().getSessionStartTime(); 
    GoalsHistoryData historyData = new GoalsHistoryData( sessionStartTime, asActiveGoals, aValues, statistics.getTasksCount( 1 ) );
    return historyData.store( document );
  }

  /**
   * Creates new Goals history data and stores currently generated reports history for goals.
   * @param sSessionTag session tag
   * @param document document to store data in
   * @param sessionDataDocument document containing current session data
   * @param historyFactory <code>IReportsHistoryProvidersFactory</code> instance used to create
   *                       history data provider
   * @param reportSettings <code>ReportSettings</code> providing graph start date
   * @param reportGeneratorSettings <code>ReportsGeneratorSettings</code> telling whether graphs are generated
   * @param bPublish whether history is published
   * @param goalsInfo goals information, may be <code>null</code>
   * @throws ReportException when error occurs during loading history, storing history or parsing previous history data
   * @return <code>Element</code> containing Goals history data
   */
  public static Element createHistory( String sSessionTag, Document document, Document sessionDataDocument, IReportsHistoryProvidersFactory historyFactory, ReportSettings reportSettings, ReportsGeneratorSettings reportGeneratorSettings, boolean bPublish, IGoalsInfo goalsInfo ) throws ReportException {
     // Checks run in order and the first failing one decides the logged reason; every skip returns
     // null rather than throwing.
     if ( !bPublish ) {
      Logger.getLogger().info( "Skipping goals history generation - upload to TCM disabled." );
      return null;
    } else if ( !reportGeneratorSettings.getGenerateGraphs() ) {
      Logger.getLogger().info( "Skipping goals history generation - generating graphs disabled." );
      return null;
    } else if ( !historyFactory.isHistoryAvailable() ) {
      Logger.getLogger().info( "Skipping goals history generation - TCM is not uploadable." );
      return null;
    }else if ( goalsInfo == null ) {
      Logger.getLogger().info( "Skipping goals history generation - using global goals in disabled." );
      return null;
    }

    Logger.getLogger().info( "Goals history generation " + "started." );

    Element docElement =  sessionDataDocument.getDocumentElement();

    GoalsHistoryData historyData = null;
    try {
      Element goalsElement = XMLUtil.findNodeByName2( docElement, "Goals" );
      if ( goalsElement == null ) {
        return null;
      }

      historyData = read( goalsElement );
      if ( historyData == null ) {
        // no history data in session
        return null;
      }
    }catch ( XMLReadException xmlre ) {
      throw new ReportException( xmlre );
    }catch ( XMLException xmle ) {
      throw new ReportException( xmle );
    }

    // The graph start date is parsed as month/day/two-digit year, e.g. "03/15/24".
    Date historyStartDate = ReportsHistoryUtil.parseDate( reportSettings.getGraphStartDate(), "MM/dd/yy" );
    IReportsHistoryDataProvider loader = historyFactory.createHistoryDataProvider(
      "goals",
      historyData.getSessionStartTime(),
      historyStartDate,
      sSessionTag
    );

    IReportsHistoryManager historyManager = new GoalsReportsHistoryManager( loader, goalsInfo );
    // The order matters: earlier history is loaded, the current session is added, the result is
    // saved and only then written to the document. Filling before loading would not keep the
    // current values in the same history.
    historyManager.loadHistory();//load history of previously generated reports
    historyData.fill( historyManager );//fill with goals data read from current session data
    historyManager.saveHistory();//store history (collected previous history and current data)

    return historyManager.storeHistory( document );
  }

}
