/*
 * Reports throws of System.ArgumentNullException where the null-checked value may really be null
 * on the path. Before a throw of that exact type is simulated, the detector walks the path
 * backwards to the nearest null comparison and resolves the compared operand to a region. It then
 * asks the null-pointer machinery for that region's dangerous tracked set. A violation needs the
 * region to possibly be null and a tracked cause other than the check itself.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.RegionPropagationTraverseAllRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.npe.NullPointerRuleEnforcer;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.HashSet;

/**
 * Enforces ArgumentNullException rule.
 */
public class DotNetArgumentNullRuleEnforcer extends DotNetNullReferenceRuleEnforcer {

  /**
   * Compared by exact equality with the thrown value's type name, so any other type name does not
   * match.
   */
  public static final String SYSTEM_ANE = "System.ArgumentNullException";

  public DotNetArgumentNullRuleEnforcer( DotNetAnParametersManager dotNetNrParametersManager,
      IRuleDescriptor descriptor ) {
    super( dotNetNrParametersManager, descriptor );
  }

  /**
   * Turns off the inherited dereference reports, so this enforcer's violations come only from the
   * throw check below.
   */
  @Override
  protected boolean shouldReportOnDereference() {
    return false;
  }

  /**
   * Installs the detector that adds the throw check on top of the inherited null-pointer checks.
   */
  @Override
  protected RegionPropagationTraverseAllRuleEnforcer.RegionPropagationTraverseAllVD createViolationDetector(
      SimulationBasedRuleEnforcer.RuleState state ) {
    return new ArgumentNullDetector( state );
  }

  private final class ArgumentNullDetector extends NullPointerRuleEnforcer.NullPointerRuleEnforcerVD {

    protected ArgumentNullDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    private boolean isSystemAneExceptionThrown( ITyped thrownValue ) {
      IModelGeneralType type = thrownValue.getType();
      return type.getName().equals( SYSTEM_ANE );
    }

    /**
     * A null check here means the element is a simple assignment whose defining expression
     * compares two values with == or !=, and the very next element is an if statement, e.g. t = x
     * == null followed by if(t). The result holds the region of the non-null operand, or is null
     * when any part fails.
     */
    private ThrowNullCheckInfo findNullCheckInfo( IFlowPathElementPointer pointer ) {
      IPathElement currPathElement = pointer.getPathElement();
      IPathElement nextPathElement = pointer.hasNext() ? pointer.getNext().getPathElement() : null;

      if( currPathElement instanceof ISimpleAssignment
          && nextPathElement instanceof IIfStatement ) {
        ISimpleAssignment assignment = (ISimpleAssignment)currPathElement;
        IExpression expr = assignment.getDefiningExpression();
        if( !(expr instanceof BinaryOperatorExpression) ) {
          return null;
        }
        BinaryOperatorExpression expression = (BinaryOperatorExpression)expr;
        ISimpleExpression[] values = expression.getValues();

        if( values.length == 2
            && UOperator.isAnyOf( expression.getOperator(), UOperator.EQUAL_NOT_EQUAL ) ) {
          ISimpleExpression suspiciousExpr = null;
          // The null literal may be on either side; if neither side is null, suspiciousExpr stays
          // null.
          if( NullReference.INSTANCE.equals( values[1] ) ) {
            suspiciousExpr = values[0];
          } else if( NullReference.INSTANCE.equals( values[0] ) ) {
            suspiciousExpr = values[1];
          }

          Region region =
              USimulationStateReading.getRegion( getPath().getSimulationState(), suspiciousExpr );

          // The recorded element is the comparison assignment, which shouldViolate later compares
          // with the cause pointer.
          return region != null ? new ThrowNullCheckInfo( region, currPathElement ) : null;
        }
        return null;
      } else {
        return null;
      }
    }

    /**
     * Scans from the last path element toward the start, so the null check closest to the throw
     * wins; returns null when the path holds none.
     */
    private ThrowNullCheckInfo findNullCheckInfo() {
      IFlowPathElementPointer pointer = getPath().getLastElementPointer();
      while( pointer != null ) {
        ThrowNullCheckInfo nullCheckInfo = findNullCheckInfo( pointer );
        if( nullCheckInfo != null ) {
          return nullCheckInfo;
        }

        pointer = pointer.getPrevious();
      }

      return null;
    }

    /**
     * All four conditions must hold: a tracked set exists, canBeNull still allows null for the
     * region in the current state, a CAUSE_POINTER is recorded, and the cause element is not the
     * null check.
     */
    private boolean shouldViolate( TrackedSet trackedSet,
        ThrowNullCheckInfo throwNullCheckInfo ) {
      if( trackedSet == null
          || !DotNetArgumentNullRuleEnforcer.this.canBeNull( throwNullCheckInfo._nullCheckedRegion, getState() ) ) {
        return false;
      }

      if( !trackedSet.containsKey( "CAUSE_POINTER" ) ) {
        return false;
      }

      IFlowPathElementPointer causeElementPointer =
          (IFlowPathElementPointer)trackedSet.getValue( "CAUSE_POINTER" );
      IPathElement causeElement = causeElementPointer.getPathElement();
      // When the recorded cause is the null-check assignment itself, nothing is reported.
      if( causeElement.equals( throwNullCheckInfo._nullCheckElement ) ) {
        return false;
      }

      return true;
    }

    /**
     * Throws of other types, and throws with no null check earlier on the path, are ignored.
     */
    protected void preSimulation( IThrowStatement throwStatementElement ) {
      if( !isSystemAneExceptionThrown( throwStatementElement.getThrownValue() ) ) {
        return;
      }

      ThrowNullCheckInfo throwNullCheckInfo = findNullCheckInfo();
      if( throwNullCheckInfo == null ) {
        return;
      }

      TrackedSet trackedSet = getDangerousTrackedSet( throwNullCheckInfo._nullCheckedRegion,
          new HashSet<Region>() );
      if( shouldViolate( trackedSet, throwNullCheckInfo ) ) {
        violate( throwNullCheckInfo._nullCheckedRegion, trackedSet );
      }
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      // The inherited checks run first and their result is returned unchanged; the throw check
      // only adds violations.
      boolean result = super.preSimulation( element );

      if( element instanceof IThrowStatement ) {
        preSimulation( (IThrowStatement)element );
      }

      return result;
    }

    /**
     * Stores data about a null check: region that was checked and null check element.
     */
    private class ThrowNullCheckInfo {

      /**
       * Comparison assignment, matched against the tracked cause element.
       */
      private IPathElement _nullCheckElement;
      private Region _nullCheckedRegion;

      public ThrowNullCheckInfo( Region nullCheckedRegion, IPathElement nullCheckElement ) {
        _nullCheckElement = nullCheckElement;
        _nullCheckedRegion = nullCheckedRegion;
      }
    }
  }

}
