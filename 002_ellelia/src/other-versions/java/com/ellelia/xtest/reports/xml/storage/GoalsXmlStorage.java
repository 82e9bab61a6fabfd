/*
 * Turns the goals kept in a shared GoalsStatistics into report XML. storeSessionGoalsInfo emits a
 * "Goals" element carrying a total task count. It adds one "Goal" child per goal, with its id,
 * name, active flag, hash and task count, and ends with an empty "mergePnt" whose id is
 * "historyGoals". storeReportSettingsDependentData builds the goals history from the report
 * settings. When a history exists, it appends a new merge point with the same id to root and
 * places the history inside it. storeSessionData appends a "Goals" element holding the session's
 * history data, if any.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;
import com.ellelia.xtest.reports.internal.history.GoalsHistoryData;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.results.api.IGoalsInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class responsible for storing Goals data.
 */
public class GoalsXmlStorage {

  /**
   * The only data source for all three methods; it is set once by the constructor.
   */
  private GoalsStatistics _goalsStatistics = null;

  public GoalsXmlStorage( GoalsStatistics goalsStatistics ) {
    _goalsStatistics = goalsStatistics;
  }

  public Element storeSessionGoalsInfo( Document document ) {
    IGoalsInfo goalsInfo = _goalsStatistics.getGoalsInfo();
    // Without goals info no element is built, and the caller receives null.
    if( goalsInfo == null ) {
      return null;
    }
    IGoalsInfo.IGoal[] aGoals = goalsInfo.getAllGoals();
    // A goal is written as active only when its identifier appears in the active-id list. The set
    // gives quick lookups inside the loop.
    Set<String> visibleActiveGoals = new HashSet<>( Arrays.asList( goalsInfo.getActiveGoalIds() ) );

    Map<String, String> mainAttrMap = new HashMap<>();
    // The same first argument, 1, is passed to the per-goal count below, which also takes the goal
    // identifier.
    int tasksCount = _goalsStatistics.getTasksCount( 1 );
    mainAttrMap.put( "tsks", String.valueOf( tasksCount ) );
    Element goalsElement = XMLUtil.createElement( document, "Goals", mainAttrMap );

    for( IGoalsInfo.IGoal goal : aGoals ) {
      Map<String, String> attrMap = new HashMap<>();
      attrMap.put( "id", goal.getIdentifier() );
      attrMap.put( "name", goal.getName() );
      Boolean isActive = visibleActiveGoals.contains( goal.getIdentifier() );
      attrMap.put( "active", Boolean.toString( isActive.booleanValue() ) );
      // The value is the goal object's hashCode, so it depends on how the IGoal implementation
      // defines hashCode.
      attrMap.put( "hash", Integer.toString( goal.hashCode() ) );
      int goalTasksCount = _goalsStatistics.getTasksCount( 1, goal.getIdentifier() );
      attrMap.put( "tsks", String.valueOf( goalTasksCount ) );
      Element goalElement = XMLUtil.createElement( document, "Goal", attrMap );
      goalsElement.appendChild( goalElement );
    }

    // merge point for storing history
    Element historyMergePoint = document.createElement( "mergePnt" );
    // This id is the same value that storeReportSettingsDependentData gives the merge point it
    // adds to root.
    XMLUtil.setAttribute( historyMergePoint, "id", "historyGoals" );
    goalsElement.appendChild( historyMergePoint );

    return goalsElement;
  }

  /**
   * Stores GOALS data.
   */
  public void storeSessionData( Document document, Element parentElement, PartialReportGenerationInfo generationInfo ) {
    Element goalsElement = document.createElement( "Goals" );
    parentElement.appendChild( goalsElement );

    // History data is optional. When createHistoryData returns null, the empty "Goals" element is
    // still appended.
    Element historyDataElement = GoalsHistoryData.createHistoryData( document, generationInfo, _goalsStatistics );
    if( historyDataElement != null ) {
      goalsElement.appendChild( historyDataElement );
    }
  }

  /**
   * Method that creates XML data which is dependant on the report settings.
   */
  public void storeReportSettingsDependentData( String sSessionTag,
                                                Document document,
                                                Element root,
                                                Document sessionDataDocument,
                                                IReportsHistoryProvidersFactory historyFactory,
                                                ReportSettings reportSettings,
                                                ReportsGeneratorSettings reportGeneratorSettings,
                                                boolean bPublish ) throws ReportException {
    IGoalsInfo goalsInfo = _goalsStatistics.getGoalsInfo();
    Element historyElement = GoalsHistoryData.createHistory( sSessionTag,
                                                             document,
                                                             sessionDataDocument,
                                                             historyFactory,
                                                             reportSettings,
                                                             reportGeneratorSettings,
                                                             bPublish,
                                                             goalsInfo );
    // The merge point is created only when a history element exists; otherwise root is left
    // unchanged.
    if( historyElement != null ) {
      Element mergePoint = document.createElement( "mergePnt" );
      XMLUtil.setAttribute( mergePoint, "id", "historyGoals" );
      root.appendChild( mergePoint );
      mergePoint.appendChild( historyElement );
    }
  }

}
