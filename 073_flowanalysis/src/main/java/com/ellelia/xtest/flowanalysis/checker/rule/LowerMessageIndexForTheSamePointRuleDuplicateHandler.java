package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.util.UMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one violation per point: the one whose message comes from the message pattern with the
 * lowest index (messages matching no pattern come last).
 */
public class LowerMessageIndexForTheSamePointRuleDuplicateHandler extends DuplicateHandler {

  private static final long serialVersionUID = 1L;

  private final String[] _aMessagePatterns;

  public LowerMessageIndexForTheSamePointRuleDuplicateHandler( String[] aMessagePatterns ) {
    _aMessagePatterns = aMessagePatterns;
  }

  @Override
  public List<FAViolation> handleDuplicatesImpl( List<FAViolation> violations ) {
    // Insertion order keeps each point where its first violation came. A replacing violation takes
    // over the slot of the one it replaces.
    Map<Object, FAViolation> best = new LinkedHashMap<Object, FAViolation>();
    for( FAViolation violation : violations ) {
      // The source location is the key, so violations without a location all share the null key.
      Object point = violation.getSourceLocation();
      FAViolation kept = best.get( point );
      // The comparison is strict, so on equal indexes the earlier violation stays.
      if( kept == null || getIndex( violation ) < getIndex( kept ) ) {
        best.put( point, violation );
      }
    }
    return new ArrayList<FAViolation>( best.values() );
  }

  private int getIndex( FAViolation violation ) {
    int index = UMessage.getIndexOfMessage( _aMessagePatterns, violation.getMessage() );
    // A message matching no pattern gets the largest index, so any matched message beats it.
    return index < 0 ? Integer.MAX_VALUE : index;
  }
}
