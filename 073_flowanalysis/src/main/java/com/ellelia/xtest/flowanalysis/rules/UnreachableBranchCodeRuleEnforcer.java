/*
 * Reports conditional branches that symbolic simulation never takes, for whatever kind of
 * conditional a subclass describes. The matcher tracks the conditional's control value. Each time
 * simulation fixes the tracked region to a constant, the detector passes that constant to the
 * per-conditional BranchesVisitingState, which records a visit to the matching branch. The
 * detector sets FINISH_BUILDING once every branch has been seen. Otherwise it sets FINISH, unless
 * the path starts at an unchecked constructor or a lossy cast leaves the value in doubt.
 * checkUnreachableCode later reports a violation when some branch was never taken.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardViolationDetector;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.UModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class UnreachableBranchCodeRuleEnforcer extends UnreachableCodeRuleEnforcer {

  protected UnreachableBranchCodeRuleEnforcer( Parameters parameters, ParameterizableMap params ) {
    super( parameters, params );
  }

  @Override
  protected ViolationDetector createViolationDetectorInternal( RuleState ruleState ) {
    // Branch rules replace the parent's detector so that known constant values are turned into
    // branch visits; subclasses may override this again.
    return new BranchReachabilityDetector( ruleState );
  }

  protected abstract class SuspiciousConditionalMatcher extends SuspiciousMatcher {

    protected SuspiciousConditionalMatcher( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    protected ISimpleExpression getExpression( IPathElement cfe ) {
      // The cast assumes the matched element is an IConditional; any other element type throws
      // ClassCastException here.
      return ((IConditional) cfe).getControlValue();
    }
  }

  protected class BranchReachabilityDetector extends ReachabilityDetector {

    protected BranchReachabilityDetector( RuleState ruleState ) {
      super( ruleState );
    }

    /**
     * @return <code>true</code> when values of named constants do not decide the branch
     */
    public boolean ignoreNamedConstants() {
      // Base behaviour: every constant, named or not, counts as deciding a branch; subclasses
      // return true to skip named ones.
      return false;
    }

    @Override
    public void regionValueKnown( Region region, Value value ) {
      // Only constants identify a branch; any other kind of value is ignored, so no branch is
      // recorded and no path-building instruction is set.
      if( !(value instanceof Constant) ) {
        return;
      }
      // A named constant (a configuration switch, for example) is left undecided when asked.
      if( ignoreNamedConstants() && ((Constant) value).getName() != null ) {
        return;
      }
      // Values of other regions met along the path are ignored; only the tracked region decides
      // which branch is taken.
      BackwardRuleState ruleState = (BackwardRuleState) getState();
      if( !ruleState.getTrackedRegion().equals( region ) ) {
        return;
      }

      ViolationCheckResult checkResult = getViolationCheckResult();
      BranchesVisitingState branchState = (BranchesVisitingState) UnreachableBranchCodeRuleEnforcer.this.getVisitingState();
      // Records this path's visit; the result turns true once the visiting state counts every
      // branch, for an if after the second distinct boolean seen.
      boolean violationIsDiscovered = branchState.visitBranch( (Constant) value, ruleState );

      if( violationIsDiscovered ) { // All branches visited.
        checkResult.setPathBuildingInstruction( PathBuildingInstruction.FINISH_BUILDING );
      }
      else { // Not all branches visited yet. Handle unchecked constructor:
        // When the path begins with a call to an unchecked constructor, the search goes on
        // backward instead of stopping here.
        IPathElement sourceRegion = getState().getPath().getFirstPathElement();
        IControlFlowElement firstPathElement = sourceRegion.getCfgElement();
        if( firstPathElement instanceof IMethodCall ) {
          boolean isUnheckedConstructor = UModelMethod.isConstructorUnchecked( ((IMethodCall) firstPathElement).getSourceDescriptor().getTargetMethod() );
          if( isUnheckedConstructor ) {
            // The replacement detector sets FINISH as soon as it meets an assignment from an
            // allocation expression, and it never descends into method bodies.
            BackwardViolationDetector violationDetector = new BackwardViolationDetector( ruleState ) {

              @Override
              public void preInitialization( IPathElement element ) {
                if( element.getCfgElement() instanceof ISimpleAssignment ) {
                  ISimpleAssignment setNullAssignment = ((ISimpleAssignment) element.getCfgElement());
                  if( setNullAssignment.getDefiningExpression() instanceof AllocationExpression ) {
                    getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
                  }
                }
              }

              @Override
              public Boolean shouldProcessMethodBody() {
                return Boolean.FALSE;
              }
            };
            ruleState.activate( violationDetector );
            // Returning skips the lossy-cast check below, so no FINISH is set for this path by
            // this method.
            return;
          }
        }

        // When the current assignment is a cast that can lose data, no instruction is set and the
        // constant seen is not treated as final; otherwise FINISH ends this path.
        if( !isCastingWithDataLooses( region ) ) {
          checkResult.setPathBuildingInstruction( PathBuildingInstruction.FINISH );
        }
      }
    }

    /**
     * True only when the current element assigns a cast that can lose data and the condition's
     * defining expression does not read the cast result directly. Example: an unsigned source of
     * size 4 cast to a signed type of size 4 gives true; signed size 4 to signed size 8 gives
     * false.
     */
    private boolean isCastingWithDataLooses( Region region ) {
      IPathElement currentElement = getSimulationContext().getCurrentElement().getPathElement();
      if( currentElement instanceof ISimpleAssignment ) {
        ISimpleAssignment assignement = (ISimpleAssignment) currentElement;
        if( assignement.getDefiningExpression() instanceof CastOperatorExpression ) {
          CastOperatorExpression castExpr = (CastOperatorExpression) assignement.getDefiningExpression();
          Region assignementResultRegion = USimulationState.getRegion( getSimulationContext(),
                                                                      assignement.getDefinedVariable() );
          BranchesVisitingState visitingState = (BranchesVisitingState) UnreachableBranchCodeRuleEnforcer.this.getVisitingState();
          // Only the first element before the conditional is examined as the place where the
          // condition value is computed.
          IControlFlowElement checkElement = visitingState.getConditionalElement().getPreviousFlowElements()[0];
          if( checkElement instanceof IDefinition ) {
            IDefinition def = (IDefinition) checkElement;
            for( ISimpleExpression conditionValue : def.getDefiningExpression().getValues() ) {
              if( conditionValue instanceof ILValue ) {
                Region conditionalRegion = null;
                try {
                  conditionalRegion = USimulationState.getRegionIfCan( getSimulationContext(),
                                                                       (ILValue) conditionValue );
                }
                catch( IllegalStateException e ) {
                  // region not resolvable; left as null
                }
                // An operand that cannot be resolved, or that lies in the cast's own result
                // region, means the cast does not count as lossy; an operand in another region
                // moves on to the next operand.
                if( conditionalRegion == null || assignementResultRegion.equals( conditionalRegion ) ) {
                  return false;
                }
              }
            }
          }
          if( castExpr.getValues()[0] instanceof ISimpleLValue ) {
            ISimpleLValue lvalue = (ISimpleLValue) castExpr.getValues()[0];
            IModelGeneralType castToType = castExpr.getTypeOperand();
            // A cast to boolean is never treated as lossy.
            if( UModelGeneralType.isBoolean( castToType ) ) {
              return false;
            }
            IModelGeneralType castFromType = lvalue.getType();

            boolean castToTypeUnsigned = UModelGeneralType.isUnsigned( castToType );
            boolean castFromTypeUnsigned = UModelGeneralType.isUnsigned( castFromType );
            int castToSize = castToType.getSize();
            int castFromSize = castFromType.getSize();
            // Conversions between two different floating-point types, and from floating point to a
            // non-floating type, always count as lossy.
            if( UModelGeneralType.isFloatingPointType( castToType ) &&
                UModelGeneralType.isFloatingPointType( castFromType ) &&
                !castToType.equals( castFromType ) ) {
              return true;
            }
            if( !UModelGeneralType.isFloatingPointType( castToType ) &&
                UModelGeneralType.isFloatingPointType( castFromType ) ) {
              return true;
            }
            // Unsigned source: lossy when narrowed to a smaller unsigned type, or cast to a signed
            // type of equal or smaller size, e.g. unsigned 2 to signed 2.
            if( castFromTypeUnsigned ) {
              if( castToTypeUnsigned && castToSize < castFromSize
                  || (!castToTypeUnsigned && castToSize <= castFromSize) ) {
                return true;
              }
            }
            else if( (!castToTypeUnsigned && castToSize < castFromSize) || castToTypeUnsigned ) {
              return true;
            }
          }
        }
      }
      return false;
    }

    /**
     * Marks the rule state so that visitBranch can tell whether the path reaching a branch
     * dereferenced the null-comparison argument.
     */
    @Override
    protected void processDereferenceOfNullComparisonArgument() {
      ((UnreachableCodeRuleState) getState()).setNullComparisonArgumentDereferenced( true );
    }

  }

  /**
   * One instance per conditional, reached through the enclosing enforcer's getVisitingState. It
   * collects which branches were taken and whether every visiting path dereferenced the
   * null-comparison argument.
   */
  protected abstract class BranchesVisitingState extends VisitingState {

    private final IConditional _conditionalElement;

    /**
     * Number of branches counted so far; allBranchesVisited compares it with the branch total.
     */
    private int _visitedBranchesCount = 0;
    /**
     * Starts true and is cleared by the first visit whose path did not dereference the
     * null-comparison argument; while it stays true, no violation is reported.
     */
    private boolean _bAllPathsContainNullComparisonArgumentDereferencing = true;

    public BranchesVisitingState( IConditional conditionalElement ) {
      _conditionalElement = conditionalElement;
    }

    public final int getVisitedBranchesCount() {
      return _visitedBranchesCount;
    }

    protected final IConditional getConditionalElement() {
      return _conditionalElement;
    }

    @Override
    public void checkUnreachableCode() {
      // Any one of three checks suppresses the report: every path dereferenced the null-comparison
      // argument, the outcome is unknown, or all branches were covered; only a conditional with a
      // missed branch is reported.
      if( _bAllPathsContainNullComparisonArgumentDereferencing ) {
        return;
      }
      if( isUnknown() ) {
        return;
      }
      if( allBranchesVisited() ) {
        return;
      }

      createAndReportViolation();
    }

    @Override
    protected final IControlFlowElement getStartingElement() {
      return _conditionalElement;
    }

    public final boolean visitBranch( Constant constant, RuleState ruleState ) {
      // A single path without the dereference clears the flag, and nothing sets it back.
      if( !((UnreachableCodeRuleState) ruleState).isNullComparisonArgumentDereferenced() ) {
        _bAllPathsContainNullComparisonArgumentDereferencing = false;
      }
      BranchCodeState branch = getBranchState( constant );
      branch.visit( ruleState );
      return allBranchesVisited();
    }

    /**
     * @return instance of {@link BranchCodeState} for the given branch. The returned object must implement 
     * {@link BranchCodeState#isReachable(ISimulationContext)} method by comparing value passed as argument
     * with the value belonging to the branch described by the returned object.  
     */
    protected abstract BranchCodeState getBranchState( Constant condition );

    protected abstract boolean allBranchesVisited();

    protected abstract class BranchCodeState extends CodeState {

      @Override
      protected void notifyFirstVisit() {
        // Each first-visit notification adds one to the enclosing state's branch tally.
        _visitedBranchesCount++;
      }

      protected final Value getControlValue( ISimulationContext context ) {
        ISimpleExpression controlExpression = getConditionalElement().getControlValue();
        // Reads the control value as held by the given simulation context, not the constant
        // recorded when the branch was visited.
        return USimulationStateReading.getValue( context.getSimulationState(), controlExpression );
      }
    }

    protected final class ValueBranchCodeState extends BranchCodeState {
      private final Constant _expectedControlValue;

      protected ValueBranchCodeState( Constant expectedControlValue ) {
        _expectedControlValue = expectedControlValue;
      }

      @Override
      protected boolean isReachable( ISimulationContext context ) {
        Value controlValue = getControlValue( context );
        // Reachable when the simulated control value equals this branch's constant; e.g. a
        // then-branch built with true matches a control value simulated as true.
        return _expectedControlValue.equalValue( controlValue );
      }
    }
  }

}
