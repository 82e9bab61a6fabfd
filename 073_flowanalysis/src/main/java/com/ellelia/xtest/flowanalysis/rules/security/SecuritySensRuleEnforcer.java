/*
 * Finds values to track as security-sensitive during path simulation, on top of what the inherited
 * detector finds. The enforcer builds a method matcher once from the rule parameters, and every
 * detector it creates reads that matcher. For each simulated path element, the detector first runs
 * the inherited search. Then, depending on the element kind, it adds one of three things: the
 * operand of an address-of expression in a definition, the lvalue a return statement returns, or
 * the values affected by a matched call at its method exit.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractSecuritySensitiveDataRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.security.sens.AbstractSecuritySensitiveDataRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.util.AbstractAffectedElementListener;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;

public class SecuritySensRuleEnforcer extends AbstractSecuritySensitiveDataRuleEnforcer {

  /**
   * Method matcher holding sensitive by default methods.
   */
  private final AbstractMethodMatcher<IMethodDescriptor> _sensitiveMethodMatcher;

  public SecuritySensRuleEnforcer( AbstractSecuritySensitiveDataRule.AbstractSecuritySensParams params,
                                   IRuleDescriptor ruleDescriptor ) {
    super( params, ruleDescriptor );

    _sensitiveMethodMatcher = params.createSensitiveMethodMatcher();
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    // Each rule state gets its own detector; being an inner class, the detector reads
    // _sensitiveMethodMatcher from this enforcer.
    return new SecuritySensVD( ruleState );
  }

  public class SecuritySensVD extends AbstractSecuritySensitiveDataVD {

    protected SecuritySensVD( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    /**
     * Returns false for every region, so this detector never classifies a region as safe.
     */
    @Override
    protected boolean isSafeRegion( Region region ) {
      return false;
    }

    /**
     * Yields the lvalue whose address is taken, or null. Only a unary ADDRESS expression with
     * exactly one operand that is itself an lvalue qualifies: a definition p = &x yields x, while
     * p = x yields null.
     */
    private ILValue getSuspiciousValueFromExpression( IExpression parameter ) {
      if( parameter instanceof UnaryOperatorExpression ) {
        UnaryOperatorExpression uExpr = (UnaryOperatorExpression)parameter;
        if( uExpr.getOperator().equals( UnaryOperator.ADDRESS ) ) {
          ISimpleExpression[] simpleExpressions = parameter.getValues();

          if( simpleExpressions.length == 1 ) {
            ISimpleExpression addressableEx = simpleExpressions[ 0 ];
            if( addressableEx instanceof ILValue ) {
              return (ILValue)addressableEx;
            }
          }
        }
      }
      return null;
    }

    /**
     * For a definition whose right side takes an address, tracks the addressed lvalue when
     * isSuspiciousValue accepts it; the isTracked check keeps an already tracked value from being
     * tracked a second time.
     */
    private void findSuspiciousValues( ISingleDefinition definition ) {
      IExpression expression = definition.getDefiningExpression();
      ILValue suspicious = getSuspiciousValueFromExpression( expression );
      if( isSuspiciousValue( suspicious ) ) {
        if( !isTracked( suspicious ) ) {
          track( suspicious );
        }
      }
    }

    /**
     * Tracks the returned value only when it is an lvalue that isSuspiciousValue accepts;
     * non-lvalue returns such as constants are ignored, and no isTracked check is made here.
     */
    private void findSuspiciousValues( IReturnStatement returnStatement ) {
      ISimpleExpression returnedValue = returnStatement.getReturnedValue();
      if( returnedValue instanceof ILValue && isSuspiciousValue( (ILValue)returnedValue ) ) {
        track( (ILValue)returnedValue );
      }
    }

    /**
     * Finds if the method exit point is a suspicious point.
     * <p>
     * If so, it adds the suspicious value for tracking.
     * </p>
     */
    private void findSuspiciousValues( MethodExit methodExit ) {
      IMethodCall methodCall = methodExit.getMethodCall();
      UAffectedElement.invokeActionOnAffectedElement( _sensitiveMethodMatcher, methodCall, getState(),
        new AbstractAffectedElementListener() {

          @Override
          public void performAction( ILValue affectedValue, Region pointer ) {
            // The affected value is tracked at the region the listener supplies before any
            // reference handling below.
            track( affectedValue, pointer );

            // search through the FCG for possible pointer aliases if the affected expression (method return value)
            // is a pointer type
            final boolean byRef = pointer instanceof ScalarRegion ? ((ScalarRegion)pointer).getType().isByRef()
                                                                  : false;

            // Read from the current path's simulation state; the result may be null, which the
            // check below handles.
            final Region pointed = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(),
              pointer );

            if( byRef ) {
              if( pointed != null && !isTracked( pointed ) ) {
                // tracking pointer path elements
                track( affectedValue, pointed );
              }
            }
          }
        } );
    }

    @Override
    protected void findSuspiciousValues( IPathElement psElement, Region currentDefinedVariableRegion ) {
      // The inherited search runs first on every element; at most one branch below then applies,
      // since the element kinds are tested in turn.
      super.findSuspiciousValues( psElement, currentDefinedVariableRegion );

      if( psElement instanceof ISingleDefinition ) {
        findSuspiciousValues( (ISingleDefinition)psElement );
      }
      else if( psElement instanceof IReturnStatement ) {
        findSuspiciousValues( (IReturnStatement)psElement );
      }
      else if( psElement instanceof MethodExit ) {
        findSuspiciousValues( (MethodExit)psElement );
      }
    }
  }
}
