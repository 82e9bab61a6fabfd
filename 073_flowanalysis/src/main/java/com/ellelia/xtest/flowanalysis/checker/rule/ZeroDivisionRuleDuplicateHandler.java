package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.util.UMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Duplicate handler for zero division rules - will combine violations with the same point
 * and choose the one preferred by the order of patterns given in the constructor. If the
 * violations don't have point they are not combined.
 */
public class ZeroDivisionRuleDuplicateHandler extends DuplicateHandler {

  private static final long serialVersionUID = 5188816842404762516L;
  private final String [] _aMessagePatterns;

  /**
   * Constructor
   * @param aMessagePatterns - array of patterns. Array order defines preference to
   * point violation.
   */
  public ZeroDivisionRuleDuplicateHandler( final String [] aMessagePatterns ) {
    _aMessagePatterns = aMessagePatterns;
  }

  @Override
  public List<FAViolation> handleDuplicatesImpl( final List<FAViolation> violations ) {
    // One bucket per pattern, in pattern order, so bucket 0 holds the most preferred messages.
    List<List<FAViolation>> viols = new ArrayList<List<FAViolation>>();
    for( int i = 0; i < _aMessagePatterns.length; i++ ) {
      viols.add( new ArrayList<FAViolation>() );
    }
    for( FAViolation violation : violations ) {
      int index = UMessage.getIndexOfMessage( _aMessagePatterns, violation.getMessage() );
      // Messages matching no pattern fall into the first bucket and so get the highest preference.
      if( index == -1 ) {
        index = 0;
      }
      viols.get( index ).add( violation );
    }
    List<FAViolation> result = new ArrayList<FAViolation>();
    for( int i = 0; i < viols.size(); i++ ) {
      for( FAViolation violation : viols.get( i ) ) {
        IPathElement point = violation.getPointElement();
        // Violations without a point are never combined here and are always kept.
        if( point == null ) {
          result.add( violation );
        } else {
          boolean bAdd = true;
          // Only buckets before i are checked, so a violation is dropped when a more preferred
          // bucket already has one at the same point; equal points within one bucket are left to
          // the final POINT pass.
          for( int j = 0; j < i; j++ ) {
            for( FAViolation viol : viols.get( j ) ) {
              if( point.equals( viol.getPointElement() ) ) {
                // a violation on given point was reported by a rule with a higher priority
                bAdd = false;
              }
            }
          }
          if( bAdd ) {
            result.add( violation );
          }
        }
      }
    }
    // The survivors still go through the plain point-based duplicate handling.
    return DuplicateHandler.POINT.handleDuplicatesImpl( result );
  }
}
