package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.util.UViolationComparer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Post processor of rules removing duplicated violations: violations equal in the attributes the
 * handler compares are reported once.
 */
public abstract class DuplicateHandler implements IRulePostProcessor, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Removes exact duplicates only (same point, cause and message).
   */
  public static final DuplicateHandler ALL = new ComparingDuplicateHandler( true, true, true );

  /**
   * One violation per point.
   */
  public static final DuplicateHandler POINT = new ComparingDuplicateHandler( true, false, false );

  /**
   * One violation per point and cause.
   */
  public static final DuplicateHandler POINT_CAUSE = new ComparingDuplicateHandler( true, true, false );

  /**
   * One violation per point and message.
   */
  public static final DuplicateHandler POINT_MESSAGE = new ComparingDuplicateHandler( true, false, true );

  /**
   * One violation per point, cause and message.
   */
  public static final DuplicateHandler POINT_CAUSE_MESSAGE = new ComparingDuplicateHandler( true, true, true );

  protected DuplicateHandler() {
    // for subclasses
  }

  /**
   * @return the violations to report among the given ones
   */
  public abstract List<FAViolation> handleDuplicatesImpl( List<FAViolation> violations );

  /**
   * The rule data is expected to hold the violations of the rule.
   */
  @Override
  public List<FAViolation> postProcessRuleData( String sRuleId, RuleEnforcerData<?> ruleData ) {
    // Any other data yields a new empty list, so nothing is reported.
    if( !(ruleData instanceof FAViolationsRuleEnforcerData) ) {
      return new ArrayList<FAViolation>();
    }
    return handleDuplicatesImpl( ((FAViolationsRuleEnforcerData)ruleData).getViolations() );
  }

  private static final class ComparingDuplicateHandler extends DuplicateHandler {

    private static final long serialVersionUID = 1L;

    private final boolean _bComparePoint;
    private final boolean _bCompareCause;
    private final boolean _bCompareMessage;

    /**
     * A true flag means two violations count as duplicates only when that attribute is equal; a
     * false flag ignores it. With all three true only exact duplicates are removed.
     */
    ComparingDuplicateHandler( boolean bComparePoint, boolean bCompareCause, boolean bCompareMessage ) {
      _bComparePoint = bComparePoint;
      _bCompareCause = bCompareCause;
      _bCompareMessage = bCompareMessage;
    }

    @Override
    public List<FAViolation> handleDuplicatesImpl( List<FAViolation> violations ) {
      // Which violation is kept among duplicates is decided by UViolationComparer.
      return UViolationComparer.handleDuplicates( violations, _bComparePoint, _bCompareCause, _bCompareMessage );
    }
  }
}
