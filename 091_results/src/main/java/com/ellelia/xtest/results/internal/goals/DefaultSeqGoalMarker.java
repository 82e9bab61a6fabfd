/*
 * Decides, one violation at a time, whether a violation is urgent for a single goal, returning 1
 * or 0. Without the goal strategy only suppression and the goal's filter are checked. With it, a
 * per-author count of already recommended violations is kept for the marker's lifetime, and a new
 * one is admitted only while calculateNumRecommend allows more than that count, so the outcome
 * depends on the order of calls.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.goals.Goal;
import com.ellelia.xtest.results.goals.ISequentialGoalMarker;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines default implementation of sequential goal marker. 
 */
public class DefaultSeqGoalMarker extends AbstractGoalMarker implements ISequentialGoalMarker{

  private final boolean _bUseGoalStartegy;
                                                                      
  /**
   * Keys are the "auth" attribute values, and a null author is a valid HashMap key; counts only
   * grow.
   */
  private final Map<String, Integer> _alreadyRecommendedByAuthorMap;

  
  /**
   * Public constructor.
   * @param goal non-null goal
   * @param bUseGoalStrategy flag indicating whether full strategy processing should be
   * performed
   */
  public DefaultSeqGoalMarker( Goal goal, boolean bUseGoalStrategy ){
    super( goal.getGoalData(), goal.getFilter() );
    _bUseGoalStartegy = bUseGoalStrategy;
    _alreadyRecommendedByAuthorMap = new HashMap<String, Integer>();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int chooseUrgent( IViolation violation ){
    if( !_bUseGoalStartegy ){
      return acceptsViolation( violation ) ? 1 : 0;
    }

    return ( performChooseUrgent( violation ) ) ? 1 : 0;
  }


  private boolean performChooseUrgent( IViolation violation ){
    if( !acceptsViolation( violation ) ){
      return false;
    }

    String sAuthor = violation.getAttribute( "auth" );
    Integer iAlreadyRecommended = _alreadyRecommendedByAuthorMap.get( sAuthor );
    int alreadyRecommended = ( iAlreadyRecommended == null ) ? 0 : iAlreadyRecommended;

    // With one day or less left this admits up to _max per author; with d >= 2 days, ceil((k+1)/d)
    // > k holds only for k = 0 (e.g. d = 5: k = 1 gives 1 > 1, false), so each author gets at most
    // one. When _max is 0 (mode 0, or no goal date) nothing is admitted.
    int numberToRecommend = calculateNumRecommend( alreadyRecommended + 1 );
    if( numberToRecommend > alreadyRecommended ){
      alreadyRecommended++;
      _alreadyRecommendedByAuthorMap.put( sAuthor, UInteger.get( alreadyRecommended ) );
      return true;
    }

    return false;
  }

}
