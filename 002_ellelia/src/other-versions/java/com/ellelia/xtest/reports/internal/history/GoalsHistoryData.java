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
 * Class that stores goals session data for generating the history.
 * 
 *
 */
public final class GoalsHistoryData {

  private final long _sessionStartTime;
  private final String[] _aActiveGoalsIds;
  private final int[] _aValues;
  private final int _totalValue;

  /**
   * Ids and values are paired by index; the arrays are kept as given, not copied.
   */
  private GoalsHistoryData( long sessionStartTime, String[] asActiveGoalsIds, int[] aGoalsValues, int total ) {
    _sessionStartTime = sessionStartTime;
    _aActiveGoalsIds = asActiveGoalsIds;
    _aValues = aGoalsValues;
    _totalValue = total;
  }

  /**
   * @return start time of the session that was last used to generate this history data
   */
  public long getSessionStartTime() {
    return _sessionStartTime;
  }

  /**
   * @return ids of active goals when this goals history data was generated
   */
  public String[] getActiveGoalsIds() {
    return _aActiveGoalsIds;
  }

  /**
   * Exports goals history data to xml element.
   * 
   * @param document parasoft xml document
   * @return exported goals history data
   */
  public Element store( Document document ) {
    // The counts are saved as a ";"-joined list, in the same order as the goal ids, so that read
    // can pair them again.
    StringBuffer sbTasks = new StringBuffer();
    for ( int i = 0; i < _aValues.length; i++ ) {
      sbTasks.append( _aValues[i] );
      if ( i != _aValues.length - 1 ) {
        sbTasks.append( ";" ); //$NON-NLS-1$
      }
    }

    StringBuffer sbGoals = new StringBuffer();
    for ( int i = 0; i < _aActiveGoalsIds.length; i++ ) {
      sbGoals.append( _aActiveGoalsIds[i] );
      if ( i != _aActiveGoalsIds.length - 1 ) {
        sbGoals.append( ";" ); //$NON-NLS-1$
      }
    }

    Map attrMap = new HashMap();
    // The total goes through UInteger, not a plain number string; read gets it back with
    // getIntAttribute.
    attrMap.put( "total", UInteger.get( _totalValue ) ); //$NON-NLS-1$
    attrMap.put( "startTime", Long.toString( _sessionStartTime ) ); //$NON-NLS-1$
    attrMap.put( "tsks", sbTasks.toString() ); //$NON-NLS-1$
    attrMap.put( "goals", sbGoals.toString() ); //$NON-NLS-1$

    return XMLUtil.createElement( document, "HistoryData", attrMap ); //$NON-NLS-1$
  }

  /**
   * Read the goals history data from goals xml element.
   * 
   * @param goalsElement xml element with the goals data previously exported by goals history
   * @return goals history data stored in specified xml element
   * @throws XMLException in case xml element could not be read
   */
  public static GoalsHistoryData read( Element goalsElement ) throws XMLException {
    // A missing HistoryData child gives null, not an exception; createHistory then returns null.
    Element histDataElement = XMLUtil.findNodeByName2( goalsElement, "HistoryData" ); //$NON-NLS-1$
    if ( histDataElement == null ) {
      return null;
    }

    long sessionStartTime = XMLUtil.getLongAttribute( histDataElement, "startTime" ); //$NON-NLS-1$

    int total = XMLUtil.getIntAttribute( histDataElement, "total" ); //$NON-NLS-1$
    String sTasks = XMLUtil.getAttribute( histDataElement, "tsks" ); //$NON-NLS-1$
    String sActiveGoals = XMLUtil.getAttribute( histDataElement, "goals" ); //$NON-NLS-1$

    // StringTokenizer skips empty tokens, so ";;" gives no empty id or count and can shift the
    // pairing by index.
    StringTokenizer goalsTokenizer = new StringTokenizer( sActiveGoals, ";" ); //$NON-NLS-1$
    StringTokenizer tasksTokenizer = new StringTokenizer( sTasks, ";" ); //$NON-NLS-1$

    List<String> goals = new ArrayList<String>();
    while ( goalsTokenizer.hasMoreTokens() ) {
      String sGoalId = goalsTokenizer.nextToken();
      goals.add( sGoalId );
    }

    // The number of goal ids sets the array size. Extra counts are dropped, and missing ones stay
    // 0.
    int[] aValues = new int[goals.size()];

    int i = 0;
    while ( tasksTokenizer.hasMoreTokens() ) {
      if ( i >= aValues.length ) {
        break;
      }

      int value = 0;
      try {
        value = Integer.parseInt( tasksTokenizer.nextToken() );
      }
      catch( NumberFormatException nfe ) {
        // A bad count fails the whole read, unlike the computer, which falls back on bad values.
        throw new XMLException( "Integer value expected.", nfe ); //$NON-NLS-1$
      }

      aValues[i++] = value;
    }

    return new GoalsHistoryData( sessionStartTime, goals.toArray( new String[goals.size()] ), aValues, total );
  }

  /**
   * Fills history manager with history data.
   * 
   * @param historyManager history manager to be filled with data
   */
  public void fill( IReportsHistoryManager historyManager ) {
    String[] asActiveGoalsIds = getActiveGoalsIds();
    // Only pairs present on both sides are added, even though read already keeps the sizes in
    // line.
    int minSize = Math.min( asActiveGoalsIds.length, _aValues.length );
    for ( int i = 0; i < minSize; i++ ) {
      historyManager.addInfo( IReportsHistoryConstants.GOAL_CATEGORY_PREFIX + asActiveGoalsIds[i],
                              String.valueOf( _aValues[i] ) );
    }
    // The total is always added after the goals, even when there are no goals.
    historyManager.addInfo( IReportsHistoryConstants.TOTAL_TASKS_CATEGORY, String.valueOf( _totalValue ) );
  }

  /**
   * Creates goals history data xml element.
   * 
   * @param document parasoft xml document
   * @param generationInfo object with information for the report generation
   * @param statistics goals statistics used for history data creation
   * @return goals history data
   */
  public static Element createHistoryData( Document document, PartialReportGenerationInfo generationInfo,
                                           GoalsStatistics statistics ) {
    IGoalsInfo goalsInfo = statistics.getGoalsInfo();
    if ( goalsInfo == null ) {
      return null;
    }

    String[] asActiveGoals = goalsInfo.getActiveGoalIds();
    int[] aValues = new int[asActiveGoals.length];
    for ( int i = 0; i < aValues.length; i++ ) {
      // Level 1 is passed for each goal and for the total; what that level means is set by
      // GoalsStatistics.
      aValues[i] = statistics.getTasksCount( 1, asActiveGoals[i] );
    }

    long sessionStartTime = generationInfo.getSessionData().getSessionStartTime();
    GoalsHistoryData historyData = new GoalsHistoryData( sessionStartTime, asActiveGoals, aValues,
                                                         statistics.getTasksCount( 1 ) );
    return historyData.store( document );
  }

  /**
   * Creates and fills goals history manager and returns its representation in xml element.
   * 
   * @param sSessionTag session tag for which history is created
   * @param document parasoft xml document
   * @param sessionDataDocument xml document with all data of current session
   * @param historyFactory factory used to create providers of goals history data
   * @param reportSettings settings for current report generation
   * @param reportGeneratorSettings xtest engine reports generation settings
   * @param bUpload boolean flag indicating whether goals history should be updated with current data
   * @param goalsInfo information about goals than can be used to get all goals and/or active ones
   * @return xml representation of the goals history
   * @throws ReportException in case xml element with goals history could not be created or read
   */
  public static Element createHistory( String sSessionTag, Document document, Document sessionDataDocument,
                                       IReportsHistoryProvidersFactory historyFactory,
                                       ReportSettings reportSettings,
                                       ReportsGeneratorSettings reportGeneratorSettings,
                                       boolean bUpload, IGoalsInfo goalsInfo ) throws ReportException {
    // Each check ends the method with null and only an info log; only the XML read steps throw.
    if ( !bUpload ) {
      Logger.getLogger().info( "Skipping goals history generation - upload to TCM disabled." ); //$NON-NLS-1$
      return null;
    }

    if ( !reportGeneratorSettings.getGenerateGraphs() ) {
      Logger.getLogger().info( "Skipping goals history generation - generating graphs disabled." ); //$NON-NLS-1$
      return null;
    }

    if ( !historyFactory.isHistoryAvailable() ) {
      Logger.getLogger().info( "Skipping goals history generation - TCM is not uploadable." ); //$NON-NLS-1$
      return null;
    }

    if ( goalsInfo == null ) {
      Logger.getLogger().info( "Skipping goals history generation - using global goals is disabled." ); //$NON-NLS-1$
      return null;
    }

    Logger.getLogger().info( "Goals history generation started." ); //$NON-NLS-1$

    Element docElement = sessionDataDocument.getDocumentElement();

    GoalsHistoryData historyData = null;
    try {
      Element goalsElement = XMLUtil.findNodeByName2( docElement, "Goals" ); //$NON-NLS-1$
      if ( goalsElement == null ) {
        // Missing goal data in the session gives null without loading the stored history.
        return null;
      }

      historyData = GoalsHistoryData.read( goalsElement );
      if ( historyData == null ) {
        return null;
      }
    }
    catch( XMLReadException xmlre ) {
      throw new ReportException( xmlre );
    }
    catch( XMLException xmle ) {
      throw new ReportException( xmle );
    }

    // The graph start date is read in the fixed "MM/dd/yy" form, which differs from
    // SHORT_HISTORY_DATE_FORMAT.
    Date historyStartDate = ReportsHistoryUtil.parseDate( reportSettings.getGraphStartDate(),
                                                          "MM/dd/yy" ); //$NON-NLS-1$

    IReportsHistoryDataProvider loader = historyFactory.createHistoryDataProvider( IReportsHistoryConstants.GOALS_HISTORY,
                                                                                   historyData.getSessionStartTime(),
                                                                                   historyStartDate, sSessionTag );

    IReportsHistoryManager historyManager = new GoalsReportsHistoryManager( loader, goalsInfo );
    // The order matters: load the stored history, add this session, save, then export. Saving
    // first would lose the new data, and exporting first would leave it out.
    historyManager.loadHistory();

    historyData.fill( historyManager );

    historyManager.saveHistory();

    return historyManager.storeHistory( document );
  }

}
