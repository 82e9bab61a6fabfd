package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.rules.CheckedReturnStatTwoPassesRuleEnforcerWrapper.CheckedReturnStatViolation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Class which implements the checked return statements rule. It works on the base of paths constructed by other rule
 * and indexes of expressions which should be matched to a method. At first it finds all potential suspecious points and
 * then check which of them are a real suspecious points and checks for violations.
 */
public class CheckedReturnStatSecondPassRuleEnforcer extends ForwardRuleEnforcer
{
  /** list of violations to report */
  private List<CheckedReturnStatViolation> _violationsToReport = new ArrayList<CheckedReturnStatViolation>();

  /** list of all violations (the same as in wrapper class) */
  private Set<CheckedReturnStatViolation> _violations;

  /** list of all potential suspicious points */
  private Set<IControlFlowElement> _violationPoints;

  /**
   * constructor
   * @param params the parameters for the rule
   * @param descriptor the descriptor for the rule
   * @param violations the list of first pass violations to report
   * @param violationPoints the list of control flow elements which are possible suspecious points
   */
  protected CheckedReturnStatSecondPassRuleEnforcer( ParameterizableMap params, IRuleDescriptor descriptor,
    Set<CheckedReturnStatViolation> violations, Set<IControlFlowElement> violationPoints )
  {
    // The two sets are held as given, not copied, so they are the same instances the wrapper built
    // for every second pass enforcer.
    super( params, descriptor );
    _violations = violations;
    _violationPoints = violationPoints;
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState ruleState )
  {
    return new CheckedReturnStatSecondPassSPMatcher( ruleState );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState ruleState )
  {
    return new CheckedReturnStatSecondPassViolationDetector( ruleState );
  }

  @Override
  protected void postBuildPaths()
  {
    super.postBuildPaths();

    // Report found violations
    for( CheckedReturnStatViolation violation : _violationsToReport ) {
      reportViolation( violation );
    }
    _violationsToReport.clear();
  }

  /**
   * We have to check if any expression found during the first phase of processing is a possible suspicious point. If
   * it is a special matcher will match it and then the special violation detector will detect the violation
   */
  @Override
  public boolean canBeSuspiciousPoint( IPathElement element )
  {
    // Check if the code corresponds to an expression which is a potential suspicious point
    IControlFlowElement cfgElementToCheck = element.getCfgElement();
    // Matching is by control flow element identity only, so every path passing through a recorded
    // end point is a candidate, whatever method it sits in.
    boolean result = _violationPoints.contains( cfgElementToCheck );

    return result;
  }

  /**
   * A potential SP matcher class to use in the checked return statement second pass
   */
  private final class CheckedReturnStatSecondPassSPMatcher extends ForwardSuspiciousPointMatcher
  {
    /**
     * constructor
     * @param ruleState rule state to be passed to super constructor
     */
    protected CheckedReturnStatSecondPassSPMatcher( RuleState ruleState )
    {
      super( ruleState );
    }

    /**
     * If the cfgElement which is under the path element is a potential suspicious point then it should
     * start searching violation since this point can cause a violation. Also the potential point should be matched
     */
    @Override
    public boolean preSimulation( IPathElement element )
    {
      RuleState ruleState = getState();
      if( ruleState.isActive( this ) ) {

        // Check if the code corresponds to an expression which is a potential
        // suspicious point
        if( CheckedReturnStatSecondPassRuleEnforcer.this.canBeSuspiciousPoint( element ) ) {

          // We have a suspicious point. First collect paths for a report
          boolean found = false;
          for( CheckedReturnStatViolation violation : _violations ) {
            // A first pass violation belongs to this point when its path ends at the same control
            // flow element.
            if( element.getCfgElement().equals( violation.getPath().getFlowPath().getLastPathElement().getCfgElement() ) ) {
              found = true;
              if( !_violationsToReport.contains( violation ) ) {
                _violationsToReport.add( violation );
              }
            }
          }

          // then activate violation detection if we need to report found paths
          if( found ) {
            // Search is turned on only when a stored violation ends here; a point with no stored
            // violation is matched but detects nothing.
            ruleState.activateViolationSearch();
          }
        }
      }
      // The base matcher still runs for every element, whether or not it was a suspicious point.
      return super.preSimulation( element );
    }
  }

  /**
   * A violation detector class to use in the checked return statement second pass
   */
  private final class CheckedReturnStatSecondPassViolationDetector extends ForwardViolationDetector
  {
    /**
     * constructor
     * @param ruleState rule state to be passed to constructor
     */
    protected CheckedReturnStatSecondPassViolationDetector( RuleState ruleState )
    {
      super( ruleState );
    }

    @Override
    public boolean shouldProcessFurther()
    {
      // Violations were already detected
      return false;
    }
  }
}
