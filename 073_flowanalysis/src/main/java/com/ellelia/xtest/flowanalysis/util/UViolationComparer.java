package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Comparison of violations to find duplicates.
 */
public final class UViolationComparer {

  private UViolationComparer() {}

  /**
   * Keeps the first of the violations that are equal in the compared attributes.
   *
   * @param bComparePoint compare the locations the violations are reported at
   * @param bCompareCause compare the cause locations
   * @param bCompareMessage compare the messages
   * @return the violations without duplicates, in their order
   */
  public static List<FAViolation> handleDuplicates( List<FAViolation> violations, boolean bComparePoint,
                                                    boolean bCompareCause, boolean bCompareMessage ) {
    List<FAViolation> result = new ArrayList<FAViolation>();
    // List equality compares the elements, so keys are equal when the rule id and every compared
    // attribute are equal. Attributes not compared are null in every key. With only
    // bCompareMessage set, two violations of one rule with one message at different points are
    // duplicates.
    Set<List<Object>> keys = new HashSet<List<Object>>();
    for( FAViolation violation : violations ) {
      List<Object> key = Arrays.<Object>asList( violation.getRuleId(),
                                                bComparePoint ? violation.getSourceLocation() : null,
                                                bCompareCause ? violation.getCauseLocation() : null,
                                                bCompareMessage ? violation.getMessage() : null );
      // add returns false for a key already seen, so the first violation wins and the order is
      // kept.
      if( keys.add( key ) ) {
        result.add( violation );
      }
    }
    return result;
  }

  /**
   * A violation can be removed when an earlier violation of the list begins and ends at the same
   * path elements.
   *
   * @param index position of the violation in the list
   */
  public static boolean canViolationBeRemoved( IViolation violation, List<? extends IViolation> violations, int index ) {
    // Only earlier violations are checked, so of two matching violations only the later one is
    // removable. The loop also stops at the list's end when index is past it.
    for( int i = 0; i < index && i < violations.size(); i++ ) {
      IViolation other = violations.get( i );
      if( samePathElement( violation, other, true ) && samePathElement( violation, other, false ) ) {
        return true;
      }
    }
    return false;
  }

  private static boolean samePathElement( IViolation violation1, IViolation violation2, boolean bBeginning ) {
    Object element1 = bBeginning ? violation1.getBeginning() : violation1.getEnd();
    Object element2 = bBeginning ? violation2.getBeginning() : violation2.getEnd();
    // A missing end matches only another missing end.
    if( element1 == null || element2 == null ) {
      return element1 == element2;
    }
    Object pathElement1 = bBeginning ? violation1.getBeginning().getPathElement() : violation1.getEnd().getPathElement();
    Object pathElement2 = bBeginning ? violation2.getBeginning().getPathElement() : violation2.getEnd().getPathElement();
    return pathElement1.equals( pathElement2 );
  }
}
