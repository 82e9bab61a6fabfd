/*
 * Simulates declaring a variable whose value comes from a logical formula, then bounds that
 * variable to the range of a truth value when its declared type is not boolean.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigInteger;

public final class LogicalFactDeclarationSimulator extends FactDeclarationSimulator
{

  public LogicalFactDeclarationSimulator( Formula rhsFormula ) {
    super( rhsFormula );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void addLhsConstraints(
    ISimulationContext ctx,
    Value lhsValue,
    IModelGeneralType declaredType )
  {
    // The base class constraints are applied first, so the bounds below only add to them.
    super.addLhsConstraints( ctx, lhsValue, declaredType );
    // A boolean type already has just two states. Any other type, such as an integer holding a
    // truth value, gets two inequalities recorded in the path state, 0 <= value and value <= 1,
    // with both constants built in the declared type.
    if( !UModelGeneralType.isBoolean( declaredType ) ) {
      PathSimulationState state = ctx.getSimulationState();
      state.assertInequality( ctx, lhsValue, IntegerConstant.get( declaredType, BigInteger.ZERO ), InequalityOperator.GREATER_THAN_OR_EQUAL );
      state.assertInequality( ctx, lhsValue, IntegerConstant.get( declaredType, BigInteger.ONE ), InequalityOperator.LESS_THAN_OR_EQUAL );
    }
  }
}
