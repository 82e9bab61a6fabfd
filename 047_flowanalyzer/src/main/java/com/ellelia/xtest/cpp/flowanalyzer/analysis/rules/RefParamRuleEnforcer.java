package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Reports the address of a local variable stored through a pointer or reference parameter: the
 * caller gets a pointer to an object whose lifetime ends with the function.
 */
public class RefParamRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  protected RefParamRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    return new RefParamVD( state );
  }

  /**
   * Tells whether the object is reached through a parameter of the function ("*p", "p-&gt;f").
   */
  private static boolean isReachedThroughParameter( ILValue target ) {
    // Walks inward through field accesses and dereferences, for example "p->a.b" leads to *p and
    // then to p. A target that is the parameter itself ("p = &x") never enters the loop and gives
    // false, because assigning to the parameter variable does not reach the caller.
    ILValue current = target;
    while( current instanceof FieldAccess || current instanceof PointerDeref ) {
      if( current instanceof PointerDeref ) {
        ILValue pointer = ((PointerDeref)current).getPointer();
        if( pointer instanceof IParameter ) {
          return true;
        }
        current = pointer;
      } else {
        current = ((FieldAccess)current).getParent();
      }
    }
    return false;
  }

  private class RefParamVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected RefParamVD( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      super.postSimulation( element );
      IControlFlowElement cfe = element.getCfgElement();
      // Only definitions made by the function that leads the path are checked. When the call stack
      // has an entry, the element belongs to a called function being simulated, and it is skipped.
      if( !( cfe instanceof ISingleDefinition ) || getPath().getForwardContext().getCallStack().iterator().hasNext() ) {
        return;
      }
      ISingleDefinition definition = (ISingleDefinition)cfe;
      IExpression value = definition.getDefiningExpression();
      // Only definitions whose value has the form "&x" are of interest.
      if( !( value instanceof UnaryOperatorExpression ) || ((UnaryOperatorExpression)value).getOperator() != UnaryOperator.ADDRESS ) {
        return;
      }
      ISimpleExpression[] aOperands = ((UnaryOperatorExpression)value).getValues();
      // The operand must be a local variable of this function. The address of a global or of a
      // parameter is not reported.
      if( aOperands.length == 1 && aOperands[0] instanceof LocalVariable && isReachedThroughParameter( definition.getDefinedVariable() ) ) {
        // Argument 0 of the first message pattern is the local variable and argument 1 is the
        // target. The flow goes on after the report, so later stores on the same path are reported
        // too.
        violateAndContinueFlow( UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                                                new Object[] { UExpressionDumper.getPresentationForExpression( getPath(), aOperands[0] ),
                                                               UExpressionDumper.getPresentationForExpression( getPath(), definition.getDefinedVariable() ) } ) );
      }
    }
  }
}
