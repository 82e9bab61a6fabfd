/*
 * Splits goal marking by execution category, with one DefaultGoalMarker per goal type in the given
 * map, and every marker gets the same violations filter. chooseUrgent groups violations by the
 * category of their subcategory. It hands each group to that category's marker and adds each
 * marker's statistics into one shared object. getUrgentLevel routes a single violation to its
 * marker by the same category rule. store nests each marker's element under a Goals element tagged
 * with its type. A violation that is not execution-categorizable, or whose category has no marker,
 * gets level 0 or is left out.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.goals.GoalMarkerStatistics;
import com.ellelia.xtest.results.goals.IGoalData;
import com.ellelia.xtest.results.goals.ISessionGoalMarker;
import com.ellelia.xtest.results.violations.IExecutionCategorizable;
import com.ellelia.xtest.results.violations.UExecutionCategories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Executes all goal markers for split goals.
 *
 * @see DefaultGoalMarker
 */
public class MultiGoalMarker implements ISessionGoalMarker {

  /**
   * Delegates to the two-argument constructor with a null violations filter.
   */
  public MultiGoalMarker( Map goalDataMap ) {
    this( goalDataMap, null );
  }
  
  /**
   * Keys must be Integer goal types and values IGoalData, or the casts throw ClassCastException.
   */
  public MultiGoalMarker( Map goalDataMap, IFilter violationsFilter ) {
    _goalMarkerMap = new HashMap();
    _statistics = new GoalMarkerStatistics();
    for( Iterator iter = goalDataMap.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry)iter.next();
      Integer goalType = (Integer)entry.getKey();
      _goalMarkerMap.put( goalType, new DefaultGoalMarker( (IGoalData)entry.getValue(), violationsFilter ) );
    }
  }
  
  public void chooseUrgent( final IViolation[] aViolations ) {
    // Clearing first means the statistics afterwards hold only this call's totals.
    _statistics.clear();
    Map goalTypeViolationsMap = getGoalTypeViolationsMap( aViolations );
    IViolation[] aGoalTypeViolations = null;
    for( Iterator iter = goalTypeViolationsMap.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry)iter.next();
      Integer goalType = (Integer)entry.getKey();
      List violationsList = (List)entry.getValue();
      aGoalTypeViolations = new IViolation[violationsList.size()];
      aGoalTypeViolations = (IViolation[])violationsList.toArray( aGoalTypeViolations );
      // A type that has violations but no marker is logged and skipped. A marker whose type got no
      // violations is not called in this pass.
      ISessionGoalMarker marker = (ISessionGoalMarker)_goalMarkerMap.get( goalType );
      if( marker == null ) {
        Logger.getLogger().error( "Can not find goal marker for type: " + goalType );
      } else {
        marker.chooseUrgent( aGoalTypeViolations );
        GoalMarkerStatistics typeStatistics = marker.getStatistics();
        _statistics.add( typeStatistics );
      }
    }
  }

  public GoalMarkerStatistics getStatistics() {
    return _statistics;
  }
  
  public int getUrgentLevel( final IViolation violation ) {
    // Non-categorizable violations get level 0 here, while chooseUrgent drops them entirely.
    if( (!(violation instanceof IExecutionCategorizable)) ) {
      Logger.getLogger().warn( "Violation of illegal instance received: " +  violation );
      return 0;
    }
    IExecutionCategorizable execViolation = (IExecutionCategorizable)violation;
    int subCategoryId = execViolation.getSubCategory();
    // Uses the same subcategory-to-category key as getGoalTypeViolationsMap, so a violation
    // reaches the same marker it was grouped under.
    int categoryId = UExecutionCategories.getCategoryIdForSubcategory( subCategoryId );
    Integer goalType = UInteger.get( categoryId );
    ISessionGoalMarker marker = (ISessionGoalMarker)_goalMarkerMap.get( goalType );
    if( marker == null ) {
      //this is not necessarily error, because not all violations are stored as execution violations
      Logger.getLogger().warn( "Violation of illegal category received: " +  violation );
      return 0;
    }
    return marker.getUrgentLevel( violation );
  }

  public Element store( Document document, long sessionStartTime ) {
    // Returns null only when there are no markers at all. If every marker returns null, the result
    // is an empty Goals element.
    if( _goalMarkerMap.isEmpty() ) {
      return null;
    }
    Element goalsElement = document.createElement( "Goals" ); //$NON-NLS-1$
    for( Iterator iter = _goalMarkerMap.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry)iter.next();
      Integer goalType = (Integer)entry.getKey();
      ISessionGoalMarker marker = (ISessionGoalMarker)entry.getValue();
      Element markerElement = marker.store( document, sessionStartTime );
      if( markerElement != null ) {
        // The type attribute records each child's category, which otherwise lives only as the map
        // key.
        markerElement.setAttribute( "type", goalType.toString() ); //$NON-NLS-1$
        goalsElement.appendChild( markerElement );
      }
    }
    return goalsElement;
  }

  /**
   * Within each list, violations keep their input order. For example, subcategories of v1 and v2
   * in category 3 and of v3 in category 5 give {3:[v1,v2], 5:[v3]}.
   */
  protected Map getGoalTypeViolationsMap( final IViolation[] aViolations ) {
    Map goalTypeViolationsMap = new HashMap();
    for( IViolation aViolation : aViolations ) {
      // -1 marks "no category", and such violations are not added. A lookup that itself returns -1
      // is dropped too.
      int goalType = -1;
      if( aViolation instanceof IExecutionCategorizable ) {
        IExecutionCategorizable violation = (IExecutionCategorizable)aViolation;
        int subCategoryId = violation.getSubCategory();
        goalType = UExecutionCategories.getCategoryIdForSubcategory( subCategoryId );
      } else {
        Logger.getLogger().warn( "Violation of illegal type received." );
      }
      if( goalType != -1 ) {
        Integer goalTypeInt = UInteger.get( goalType );
        List violationsList = (List)goalTypeViolationsMap.get( goalTypeInt );
        if( violationsList == null ) {
          violationsList = new ArrayList();
          goalTypeViolationsMap.put( goalTypeInt, violationsList );
        }
        violationsList.add( aViolation );
      }
    }
    return goalTypeViolationsMap;
  }
  
  /**
   * Goal type to marker, filled in the constructor and only read afterwards.
   */
  private Map _goalMarkerMap = null;
  /**
   * One object is reused for every call, so holders of an earlier getStatistics result see it
   * change.
   */
  private GoalMarkerStatistics _statistics;

}
