/*
 * Applies branch reachability to if statements. Each if gets a then branch tied to the logical
 * true constant and an else branch tied to false, and a violation means only one of them was ever
 * taken. The matcher chooses which ifs are checked. The detector uses the
 * reportNamedConstantViolations parameter to decide whether named constants count. The visiting
 * state maps each constant to a branch and builds the report arguments from the branch that was
 * taken.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Unreachable code in If statements.
 */
public abstract class UnreachableCodeIfRuleEnforcer extends UnreachableBranchCodeRuleEnforcer {

  /**
   * Key of a boolean in the rule's parameter map; when false, branches decided by named constants
   * are not recorded.
   */
  public static final String REPORT_NAMED_CONSTANT_VIOLATIONS_KEY_NAME = "reportNamedConstantViolations";

  protected UnreachableCodeIfRuleEnforcer( IMethodVisibilityThreshold methodVisibilityThreshold,
                                           ParameterizableMap params ) {
    // The parameter map is used twice: IfParameters reads the named-constant switch from it, and
    // the parent receives it as given.
    super( new IfParameters( methodVisibilityThreshold, params ), params );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState ruleState ) {
    return new SuspiciousConditionMatcher( ruleState );
  }

  @Override
  protected final ViolationDetector createViolationDetectorInternal( RuleState ruleState ) {
    // Final here, so subclasses of the if rule keep the detector that applies the named-constant
    // switch.
    return new IfBranchReachabilityDetector( ruleState );
  }

  @Override
  protected VisitingState createVisitingState( IPathElement cfe ) {
    // The cast expects an IIfStatement; any other element throws ClassCastException.
    return new IfBranchesVisitingState( (IIfStatement) cfe );
  }

  //------------------------------------------------------------------------------

  public static final class IfParameters extends Parameters {

    private final boolean _bReportNamedConstantsViolations;

    public IfParameters( IMethodVisibilityThreshold methodVisibilityThreshold, ParameterizableMap params ) {
      super( methodVisibilityThreshold );
      // Read once at construction and stored as a primitive, so later changes to the map do not
      // affect this rule.
      _bReportNamedConstantsViolations = params.getBooleanValue( REPORT_NAMED_CONSTANT_VIOLATIONS_KEY_NAME );
    }

  }

  //------------------------------------------------------------------------------

  private final class SuspiciousConditionMatcher extends SuspiciousConditionalMatcher {

    protected SuspiciousConditionMatcher( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    protected boolean acceptElement( IPathElement cfe ) {
      if( !(cfe instanceof IIfStatement) ) {
        return false;
      }
      if( ((IIfStatement) cfe).getSourceLocation() == null ) {
        return false;
      }
      IIfStatement ifStatement = (IIfStatement) cfe;
      // With LOOP_CONDITION set, conditions whose value is a literal constant, or a temporary
      // assigned just before from a cast of a constant, are not treated as suspicious.
      if( UControlFlowElement.checkFlag( ifStatement, UCfeFlags.LOOP_CONDITION ) ) {
        if( controlValueResolvesToConstant( ifStatement ) ) {
          return false;
        }
      }
      return true;
    }

    /**
     * True for a literal constant, or for a temporary that the element just before the if assigns
     * from a cast of a constant, e.g. tmp = (int) 1 right before if (tmp). Only the first previous
     * flow element is examined, and an if with no predecessors gives false.
     */
    private boolean controlValueResolvesToConstant( IIfStatement ifStatement ) {
      ISimpleExpression controlValue = ifStatement.getControlValue();
      if( controlValue instanceof Constant ) {
        return true;
      }
      if( controlValue instanceof TemporaryVariable ) {
        IControlFlowElement[] aPrevs = ifStatement.getPreviousFlowElements();
        if( aPrevs.length == 0 ) {
          return false;
        }
        IControlFlowElement prev = aPrevs[0];
        if( prev instanceof ISimpleAssignment ) {
          ISimpleAssignment definitionCfe = (ISimpleAssignment) prev;
          IExpression definingExpression = definitionCfe.getDefiningExpression();
          if( definitionCfe.getDefinedVariable() == controlValue &&
              definingExpression instanceof CastOperatorExpression &&
              definingExpression.getValues()[0] instanceof Constant ) {
            return true;
          }
        }
      }
      return false;
    }

  }

  private final class IfBranchReachabilityDetector extends BranchReachabilityDetector {

    protected IfBranchReachabilityDetector( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean ignoreNamedConstants() {
      // Named constants are ignored unless the parameter asks for them to be reported, so with it
      // false a switch such as if (DEBUG) produces no violation.
      return !((IfParameters) UnreachableCodeIfRuleEnforcer.this.getParameters())._bReportNamedConstantsViolations;
    }

  }

  protected class IfBranchesVisitingState extends BranchesVisitingState {

    private final BranchCodeState _thenBranch;
    private final BranchCodeState _elseBranch;

    /**
     * An if has two outcomes, so both then and else must be seen for full coverage.
     */
    private static final int _NUMBER_OF_BRANCHES = 2;

    /**
     * @param ifStatement 'conditional' instruction that is about to be visited. 
     */
    public IfBranchesVisitingState( IIfStatement ifStatement ) {
      super( ifStatement );
      // The control value must be ITyped; the true and false constants are built in its type for
      // comparison by equalValue.
      IModelGeneralType controlValueType = ((ITyped) ifStatement.getControlValue()).getType();
      _thenBranch = new ValueBranchCodeState( UConstant.getLogicalConstant( controlValueType, true ) );
      _elseBranch = new ValueBranchCodeState( UConstant.getLogicalConstant( controlValueType, false ) );
    }

    //---------------------------------------------------------------------------
    // VisitingState implementation

    @Override
    protected FlowPath[] getViolationPaths() {
      BranchCodeState visitedBranch;
      // If the then branch was visited its paths are returned, even when else was also visited;
      // otherwise the else paths are returned.
      if( _thenBranch.visited() ) {
        visitedBranch = _thenBranch;
      }
      else {
        visitedBranch = _elseBranch;
      }
      return visitedBranch.getVisitingPaths();
    }

    @Override
    protected String[] getErrorMessageArguments() {
      ISimpleExpression controlValue = getConditionalElement().getControlValue();
      // The control value is rendered along the first violation path; the second argument is
      // "true" when the then branch was taken, otherwise "false".
      String sControlValueString = getValueString( getViolationPaths()[0], (ITyped) controlValue );
      return new String[] { sControlValueString, dumpBranchValue( _thenBranch.visited() ) };
    }

    /**
     * Subclasses may override this to word the visited branch differently in the message.
     */
    protected String dumpBranchValue( boolean bThenBranchVisited ) {
      return String.valueOf( bThenBranchVisited );
    }

    //---------------------------------------------------------------------------
    // BranchesVisitingState implementation

    @Override
    protected final BranchCodeState getBranchState( Constant condition ) {
      // The constant must be a PrimitiveConstant; isTrue selects then, and any other value,
      // including false, selects else.
      if( ((PrimitiveConstant) condition).isTrue() ) {
        return _thenBranch;
      }
      else {
        return _elseBranch;
      }
    }

    @Override
    protected final boolean allBranchesVisited() {
      // Full coverage once the tally reaches two, meaning both then and else were counted.
      return getVisitedBranchesCount() >= _NUMBER_OF_BRANCHES;
    }

  }

}
