package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.DateUtil;
import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.goals.IGoalData;
import com.ellelia.xtest.results.suppressions.SuppressionsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Defines base implementation of goal marker. Provides part of common code.
 */
abstract class AbstractGoalMarker{

  private int          _mode        = 0;
  private Date         _date        = null;
  private int          _happy       = 0;
  private int          _numDays     = 0;
  private int          _max         = 0;
  private final IFilter _filter;


  /**
   * A goal mode other than 1 or 2 leaves _max at 0, so calculateNumRecommend returns 0 and nothing
   * is recommended.
   */
  protected AbstractGoalMarker( IGoalData goalData, IFilter violationsFilter ){
    _filter = violationsFilter;
    switch( goalData.getMode() ){
      case 1: // all tasks
      _mode = 1;
        initAllTasksMode( goalData );
        break;

      case 2: // suggested tasks
        // If the goal date is missing, _mode stays 0 while _max is still 0.
        if( initSuggestedTasksMode( goalData ) ){
          _mode = 2;
        }
        break;

      case 0: // none tasks
        // nothing should be recommended
        break;

      default:
        Logger.getLogger().warn( "Illegal goal marker working mode received." );
        break;
    }
  }


  public boolean acceptsViolation( IViolation violation ){
    // Suppressed violations are rejected before the filter is consulted.
    if( SuppressionsUtil.isSuppressed( violation ) ){
      return false;
    }

    if( _filter == null ){
      return true;
    }

    return _filter.accepts( violation );
  }


  /*
   * Returns the violations this marker accepts.
   */
  protected IViolation[] filterViolations( IViolation[] aViolations ){
    List<IViolation> accepted = new ArrayList<IViolation>( aViolations.length );
    for( IViolation violation : aViolations ){
      if( acceptsViolation( violation ) ){
        accepted.add( violation );
      }
    }
    return accepted.toArray( new IViolation[ accepted.size() ] );
  }


  /*
   * Calculates and returns the maximum number of violations which should be
   * recommended. 
   */
  protected int calculateNumRecommend( int numViolations ){
    // This also covers zero or negative working days (goal date reached or passed), which avoids
    // dividing by zero below.
    if( _numDays <= 1 ){
      // if at most one day is left, return everything
      return Math.min( numViolations, _max );
    }
    // Ceiling division spreads the violations over the remaining days, for example 10 violations
    // over 3 days gives (10+2)/3 = 4, then capped by _max.
    return Math.min( (numViolations + _numDays - 1)/_numDays, _max );
  }


  /*
   * Initializes values used in Suggested Tasks mode.
   */
  protected boolean initSuggestedTasksMode( IGoalData goalData ){
    _date = goalData.getDate();
    if( _date == null ){
      Logger.getLogger().error( "Goal date not found" );
      return false;
    }

    _happy = goalData.getHappy();

    Date now = new Date();
    _numDays = DateUtil.workingDays( now, _date );

    // Sets _max. Without it, suggested mode would keep _max at 0 and recommend nothing.
    initAllTasksMode( goalData );

    return true;
  }


  protected void initAllTasksMode( IGoalData goalData ){
    // only the maxRecommend value is used here
    if( goalData.isMax() ){
      _max = goalData.getMax();
    }
    else{
      _max = Integer.MAX_VALUE;
    }
  }


  protected Date getDate(){
    return _date;
  }


  protected int getHappy(){
    return _happy;
  }


  protected int getMode(){
    return _mode;
  }
}
