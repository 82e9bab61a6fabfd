/*
 * Supplies the tests that checked-return rules apply to each path element: whether the followed
 * value is compared or validated, returned or thrown, otherwise used, or copied into another
 * variable. Each test reads the rule state's default tracked set and compares it with regions that
 * the simulation context gives for the element's expressions. Subclasses decide when a region
 * starts being tracked and in which order the tests run. addAffectedToTracked grows the set, so a
 * copy of a tracked value is followed as well.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UElementInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks if the result of a called method is checked.
 */
public abstract class CheckedReturnRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * Parameter key whose list of element infos names the methods that count as validating a value
   * passed to them.
   */
  private static final String VALIDATING_METHODS = "validatingMethods"; //$NON-NLS-1$

  /**
   * Built once in the constructor from the configured list, then only read through
   * isValidatingMethod.
   */
  private AbstractMethodMatcher<?> _validatingMethodMatcher = null;

  public CheckedReturnRuleEnforcer( ParameterizableMap mapParams, IRuleDescriptor descriptor ) {
    super( mapParams, descriptor );
    final List<IElementInfo> lstValidatingMethods = mapParams.getListValue( VALIDATING_METHODS );

    _validatingMethodMatcher = UElementInfo.composeMethodMatcher( ModelAspectId.VALIDATING_METHOD_MODEL,
                                                                 lstValidatingMethods, null, "", FAExtensions.getXmlModelElementFactory() ); //$NON-NLS-1$
  }

  protected boolean isValidatingMethod( IModelMethod method ) {
    return _validatingMethodMatcher.match( method );
  }

  /**
   * Answers whether any lvalue among the given expressions shares a region with the tracked set,
   * after both sides are widened with sub-regions. Expressions that are not lvalues are skipped,
   * so an empty list, a list of constants or an empty tracked set all give false.
   */
  private boolean isTrackedRegionAffected( RuleState state, ISimulationContext simContext,
                                           List<ISimpleExpression> values ) {
    final TrackedSet tracked = state.getDefaultTrackedSet();

    // Expanding every tracked region once up front turns each later check into a plain set lookup.
    final Set<Region> trackedWithSubRegions = new HashSet<Region>();
    for( Region currentRegion : tracked.getSnapshotSet() ) {
      USimulationState.getRegionWithSubRegions( simContext, currentRegion, trackedWithSubRegions );
    }

    for( ISimpleExpression simpleExpression : values ) {
      if( simpleExpression instanceof ILValue ) {
        // region from expression
        for( Region region : USimulationState.getRegionWithSubRegions( simContext, (ILValue)simpleExpression ) ) {
          // we are looking for a region from currently tracked
          if( trackedWithSubRegions.contains( region ) ) {
            // The first matching region is enough; the remaining expressions are not examined.
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks if tracked region is returned or thrown.
   */
  protected boolean isTrackedRegionReturned( RuleState state, ISimulationContext simContext,
                                             IPathElement pathElement ) {

    // At most one value is collected, from a throw or a return; any other element kind leaves the
    // list empty, so the result is false.
    final List<ISimpleExpression> values = new ArrayList<ISimpleExpression>();

    if( pathElement instanceof IThrowStatement ) {
      final IThrowStatement throwStatement = (IThrowStatement)pathElement;
      values.add( throwStatement.getThrownValue() );
    }
    else if( pathElement instanceof IReturnStatement ) {
      final IReturnStatement returnStatement = (IReturnStatement)pathElement;
      values.add( returnStatement.getReturnedValue() );
    }

    if( isTrackedRegionAffected( state, simContext, values ) ) {
      return true;
    }
    return false;
  }

  /**
   * Checks if tracked region is accessed or passed to a method call.
   */
  protected boolean isTrackedRegionUsed( RuleState state, ISimulationContext simContext,
                                         IPathElement pathElement ) {

    // Collects every expression through which this element reads or passes on a value, then asks
    // isTrackedRegionAffected whether any of them touches the tracked set.
    final List<ISimpleExpression> values = new ArrayList<ISimpleExpression>();

    // assignment ( a->b = ... ) of tracked region equals not using region
    for( ISimpleExpression expression : pathElement.getCfgElement().getAccessedValues() ) {
      // A dereference, array access or field access is considered only when its own region is not
      // already tracked, so writing into a tracked location itself is not treated as a use of the
      // value.
      if( expression instanceof PointerDeref ) {
        final PointerDeref pdt = (PointerDeref)expression;
        final Region region = USimulationState.getRegion( simContext, pdt );
        if( !state.getDefaultTrackedSet().contains( region ) ) {
          values.add( expression );
        }
        if( !state.getDefaultTrackedSet().contains( region ) ) {
          values.add( expression );
        }
      }
      else if( expression instanceof ArrayElementAccess ) {
        final ArrayElementAccess aet = (ArrayElementAccess)expression;
        // The index is always collected, so a tracked value used to index an array counts as a
        // use, e.g. buf[ret] with ret tracked.
        values.add( aet.getIndex() );
        final Region region = USimulationState.getRegion( simContext, (ArrayElementAccess)expression );
        if( !state.getDefaultTrackedSet().contains( region ) ) {
          values.add( expression );
        }
      }
      else if( expression instanceof FieldAccess ) {
        final Region region = USimulationState.getRegion( simContext, (FieldAccess)expression );
        if( !state.getDefaultTrackedSet().contains( region ) ) {
          values.add( expression );
        }
      }
    }

    // check if tracked regions are used as parameters to a method
    if( pathElement instanceof MethodEntering ) {
      final MethodEntering methodEntering = (MethodEntering)pathElement;
      final IMethodCall methodCall = methodEntering.getMethodCall();

      // parameters passed to a validating method don't count as a use
      if( !isValidatingMethod( methodEntering.getTargetMethod() ) ) {
        // Arguments count as uses only when the called method is not validating; the same call is
        // seen as a check by isTrackedRegionChecked.
        for( ISimpleExpression parameter : methodCall.getParameters() ) {
          values.add( parameter );
        }
      }
      // The receiver is collected even for validating methods, so callers that test for a check
      // before testing for a use decide which result wins.
      values.add( methodCall.getTargetObject() );
    }

    // The set may hold the same expression more than once; duplicates do not change the boolean
    // result.
    return isTrackedRegionAffected( state, simContext, values );
  }

  /**
   * Checks if tracked region is checked.
   */
  protected boolean isTrackedRegionChecked( RuleState state, ISimulationContext simulationContext,
                                            IPathElement pathElement ) {
    // The widened set is used for comparisons and validating calls, while the branch-condition
    // case reads the plain tracked set, so there a condition on a sub-region alone does not match.
    final TrackedSet tracked = state.getDefaultTrackedSet();
    final Set<Region> trackedWithSubRegions = new HashSet<Region>();
    for( Region region : tracked.getSnapshotSet() ) {
      USimulationState.getRegionWithSubRegions( simulationContext, region, trackedWithSubRegions );
    }

    if( pathElement instanceof IDefinition ) {
      final IDefinition definition = (IDefinition)pathElement;
      final IExpression definingExpression = definition.getDefiningExpression();
      if( definingExpression instanceof BinaryOperatorExpression ) {
        final BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)definingExpression;
        final BinaryOperator binaryOp = binaryExpression.getBinaryOperator();

        // Check if the operands are compared by a relational or equality operator.
        if( binaryOp instanceof InequalityOperator ||
            UOperator.isAnyOf( binaryOp, UOperator.EQUAL_NOT_EQUAL ) ) {
          // Either operand being tracked suffices; e.g. for ok = ret != 0 with ret tracked, this
          // definition itself counts as checking ret.
          for( ISimpleExpression operand : binaryExpression.getValues() ) {
            if( operand instanceof ILValue ) {
              final ILValue controlValue = (ILValue)operand;
              final Region controlValueRegion = USimulationState.getRegion( simulationContext, controlValue );
              if( trackedWithSubRegions.contains( controlValueRegion ) ) {
                return true;
              }
            }
          }
        }
      }
    }
    else if( pathElement instanceof IConditional ) {
      // check branch condition
      final IConditional conditional = (IConditional)pathElement;
      // A control value that is not an lvalue, such as a constant, falls through to the final
      // false.
      final ISimpleExpression controlValue = conditional.getControlValue();
      if( controlValue instanceof ILValue ) {
        final Region region = USimulationState.getRegion( simulationContext, (ILValue)controlValue );
        // Only a direct membership test here, with no sub-region expansion, unlike the other
        // branches.
        return state.getDefaultTrackedSet().contains( region );
      }
    }
    else if( pathElement instanceof MethodEntering ) {
      // check if a tracked region is used in a validating method
      final MethodEntering methodEntering = (MethodEntering)pathElement;
      // Calls to non-validating methods never count as a check, whatever their arguments.
      if( isValidatingMethod( methodEntering.getTargetMethod() ) ) {
        final IMethodCall methodCall = methodEntering.getMethodCall();

        // check if there is a validating method that checks on a tracked region
        for( ISimpleExpression parameter : methodCall.getParameters() ) {
          // Any single tracked argument is enough for the call to count as checking the value.
          if( parameter instanceof ILValue ) {
            final ILValue lvalParam = (ILValue)parameter;
            final Region region = USimulationState.getRegion( simulationContext, lvalParam );
            if( trackedWithSubRegions.contains( region ) ) {
              return true;
            }
          }
        }

        // The receiver is tested too, so calling a validating method on a tracked object also
        // counts as a check.
        if( methodCall.getTargetObject() instanceof ILValue ) {
          final ILValue lvalMethodObj = (ILValue)methodCall.getTargetObject();
          final Region region = USimulationState.getRegion( simulationContext, lvalMethodObj );
          if( trackedWithSubRegions.contains( region ) ) {
            return true;
          }
        }

      }
    }
    // Elements that are not definitions, conditionals or method entries can never count as checks.
    return false;
  }

  /**
   * Adds regions from left the side of assignment, if the current element is an assignment using the affected expressions
   * from the right-hand side.
   */
  protected void addAffectedToTracked( RuleState state, ISimulationContext simulationContext,
                                       IPathElement pathElement ) {
    // Only simple assignments propagate tracking; other definitions leave the set unchanged.
    if( pathElement instanceof ISimpleAssignment ) {
      final List<ISimpleExpression> values = new ArrayList<ISimpleExpression>();

      final ISimpleAssignment definition = (ISimpleAssignment)pathElement;

      // get all values used for assignment value.
      final IExpression expression = definition.getDefiningExpression();
      values.clear();
      for( ISimpleExpression simpleExpression : expression.getValues() ) {
        values.add( simpleExpression );
      }

      // E.g. y = x + 1 with x tracked adds y's region; x stays tracked, so a later check or use of
      // either variable is seen.
      if( isTrackedRegionAffected( state, simulationContext, values ) ) {
        // The defined variable's region is added even when it already belongs to the tracked set.
        state.getDefaultTrackedSet().add( USimulationState.getRegion( simulationContext, definition.getDefinedVariable() ) );
      }
    }
  }
}
