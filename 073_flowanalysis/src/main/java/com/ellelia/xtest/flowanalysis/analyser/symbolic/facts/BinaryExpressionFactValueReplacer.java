package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Replacer of values in a {@link BinaryExpressionFact}: dispatches a replaced value to the left
 * hand side or to one of the operands.
 */
public abstract class BinaryExpressionFactValueReplacer extends FactValueReplacer<BinaryExpressionFact> {

  /**
   * Set once by the constructor; getFact always returns this same fact.
   */
  private final BinaryExpressionFact _fact;

  protected BinaryExpressionFactValueReplacer( Modifications replacements, BinaryExpressionFact fact,
                                               ISimulationContext context ) {
    super( replacements, context );
    _fact = fact;
  }

  @Override
  protected final BinaryExpressionFact getFact() {
    return _fact;
  }

  /**
   * The left hand side is handled first; then each operand holding the old value.
   */
  @Override
  protected final void replace0( UnknownValue oldValue, Value newValue ) {
    if( oldValue.equals( _fact.getLeftHandSide() ) ) {
      replaceLeftHandSide( newValue );
      // A value found as the left hand side is never also looked for among the operands.
      return;
    }
    BinaryExpression expression = _fact.getExpression();
    if( oldValue.equals( expression.getFirstOperand() ) ) {
      replaceOperandValue( true, newValue );
    }
    // the expression may have been changed by the first replacement
    expression = _fact.getExpression();
    // Not an else: when both operands hold the old value, as in x - x, both are replaced.
    if( oldValue.equals( expression.getSecondOperand() ) ) {
      replaceOperandValue( false, newValue );
    }
  }

  /**
   * Replaces the left hand side of the fact with the new value.
   */
  protected abstract void replaceLeftHandSide( Value newValue );

  /**
   * Replaces the first or the second operand of the fact with the new value.
   */
  protected abstract void replaceOperandValue( boolean bFirst, Value newValue );
}
