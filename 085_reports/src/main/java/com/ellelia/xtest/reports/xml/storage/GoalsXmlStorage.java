/*
 * Turns the counts gathered by a shared GoalsStatistics into DOM elements for the goals section of
 * a report. storeSessionGoalsInfo writes a Goals element that lists every goal with its active
 * flag and level-1 task count, ending with a historyGoals merge point. storeSessionData and
 * storeReportSettingsDependentData hand history building to GoalsHistoryData. The statistics must
 * already have processed the goals-info result, otherwise the goals listing is skipped.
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

public class GoalsXmlStorage
{
  public GoalsXmlStorage( GoalsStatistics goalsStatistics )
  {
    _goalsStatistics = goalsStatistics;
  }

  /**
   * Returns null when no goals-info result was processed, so callers must handle a missing
   * element.
   */
  public Element storeSessionGoalsInfo( Document document )
  {
    IGoalsInfo goalsInfo = _goalsStatistics.getGoalsInfo();
    if( goalsInfo == null ) {
      return null;
    }
    IGoalsInfo.IGoal[] aGoals = goalsInfo.getAllGoals();
    // Active ids come from getActiveGoalIds while the loop covers getAllGoals, so goals outside
    // the active set are still written, with active=false.
    Set<String> visibleActiveGoals = new HashSet<String>( Arrays.asList( goalsInfo.getActiveGoalIds() ) );
    Map<String,String> mainAttrMap = new HashMap<String, String>();
    // Only urgency level 1 is counted in the tsks attributes, both for the whole Goals element and
    // for each goal.
    int tasksCount = _goalsStatistics.getTasksCount( 1 );
    mainAttrMap.put( "tsks", String.valueOf( tasksCount ) );
    Element goalsElement = XMLUtil.createElement( document, "Goals", mainAttrMap );
    for( IGoalsInfo.IGoal goal : aGoals ) {
      Map<String,String> attrMap = new HashMap<String, String>();
      attrMap.put( "id", goal.getIdentifier() );
      attrMap.put( "name", goal.getName() );
      Boolean bVal = visibleActiveGoals.contains( goal.getIdentifier() );
      attrMap.put( "active", bVal.toString() );
      attrMap.put( "hash", Integer.toString( goal.hashCode() ) );
      int goalTaksCount = _goalsStatistics.getTasksCount( 1, goal.getIdentifier() );
      attrMap.put( "tsks", String.valueOf( goalTaksCount ) );
      Element goalElement = XMLUtil.createElement( document, "Goal", attrMap );
      goalsElement.appendChild( goalElement );
    }
    // An empty placeholder whose id historyGoals matches the merge point that
    // storeReportSettingsDependentData creates around the history element.
    Element historyMergePoint = document.createElement( "mergePnt" );
    XMLUtil.setAttribute( historyMergePoint, "id", "historyGoals" );
    goalsElement.appendChild( historyMergePoint );

    return goalsElement;
  }

  public void storeSessionData( Document document, Element parentElement, PartialReportGenerationInfo generationInfo )
  {
    // The Goals container is appended even when GoalsHistoryData returns null, so the session data
    // always holds this element.
    Element goalsElement = document.createElement( "Goals" );
    parentElement.appendChild( goalsElement );

    Element historyDataElement = GoalsHistoryData.createHistoryData( document, generationInfo, _goalsStatistics );
    if( historyDataElement != null ) {
      goalsElement.appendChild( historyDataElement );
    }
  }

  public void storeReportSettingsDependentData( String sSessionTag, Document document, Element root,
      Document sessionDataDocument, IReportsHistoryProvidersFactory historyFactory, ReportSettings reportSettings,
      ReportsGeneratorSettings reportGeneratorSettings, boolean bPublish ) throws ReportException
  {
    IGoalsInfo goalsInfo = _goalsStatistics.getGoalsInfo();

    Element historyElement = GoalsHistoryData.createHistory( sSessionTag, document, sessionDataDocument,
        historyFactory, reportSettings, reportGeneratorSettings, bPublish, goalsInfo );

    // Nothing is added to root when no history element is produced.
    if( historyElement != null ) {
      Element mergePoint = document.createElement( "mergePnt" );
      XMLUtil.setAttribute( mergePoint, "id", "historyGoals" );
      root.appendChild( mergePoint );
      mergePoint.appendChild( historyElement );
    }

  }

  private GoalsStatistics _goalsStatistics = null;
}
