package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.goals.Goal;
import com.ellelia.xtest.results.goals.IGoalMarker;
import com.ellelia.xtest.results.goals.ISequentialGoalMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines default implementation of sequential goal marker.
 * @see ISequentialGoalMarker
 * @see DefaultSeqGoalMarker
 */
public class GlobalGoalMarker implements IGoalMarker, ISequentialGoalMarker{

  private final Goal[]            _aGoals;
  /**
   * Indexed together with _aGoals, so a shorter array makes getSeqGoalMarkers throw.
   */
  private final boolean[]         _abActive; // must have same length as _aGoals
  private final boolean           _bUseGoalStrategies;
  private DefaultSeqGoalMarker[]  _aSeqGoalMarkers = null;


  /**
   * Constructor.
   * @param aGoals array of goals
   * @param abActive flag indicating which goals are active (e.g. are compatible with
   * code base); array must have same length as specified aGoals param
   */
  public GlobalGoalMarker( Goal[] aGoals, boolean[] abActive, boolean bUseGoalStrategies ){
    _aGoals = aGoals;
    _abActive = abActive;
    _bUseGoalStrategies = bUseGoalStrategies;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized int chooseUrgent( IViolation violation ){
    int result = 0;
    
    ISequentialGoalMarker[] aGoalMarkers = getSeqGoalMarkers();
    // Every marker is queried without stopping early, because each call can update that marker's
    // per-author counts.
    for( ISequentialGoalMarker aGoalMarker: aGoalMarkers ){
      int urgentLevel = aGoalMarker.chooseUrgent( violation );
      if (urgentLevel == 1){
        result = 1;
      }
    }
    
    return result;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized int[] markUrgent( IViolation violation ){
    ISequentialGoalMarker[] aGoalMarkers = getSeqGoalMarkers();
    // One entry per active goal, in the order of _aGoals, not one per entry of _aGoals.
    int[] aUrgentLevels = new int[aGoalMarkers.length];
    for( int i = 0; i < aGoalMarkers.length; i++ ){
      aUrgentLevels[i] = aGoalMarkers[i].chooseUrgent( violation );
    }
    return aUrgentLevels;
  }


  /**
   * Markers are built once and reused, so later changes to _abActive are not seen. Synchronized so
   * the markers and their counts are created only once.
   */
  private synchronized DefaultSeqGoalMarker[] getSeqGoalMarkers(){
    if( _aSeqGoalMarkers == null ){
      List<DefaultSeqGoalMarker> seqGoalMarkers = new ArrayList<DefaultSeqGoalMarker>();
      for( int i = 0; i < _aGoals.length; i++ ){
        /* use only goals which are active */
        if( _abActive[i] ){
          seqGoalMarkers.add( new DefaultSeqGoalMarker( _aGoals[i], _bUseGoalStrategies ) );
        }
      }
      _aSeqGoalMarkers = seqGoalMarkers.toArray( new DefaultSeqGoalMarker[seqGoalMarkers.size()] );
    }
    return _aSeqGoalMarkers;
  }

}
