/*
 * Links an unknown result to an unknown operand through a cast between primitive types. It ignores
 * assertion updates and does no validation. Its logic lives in the Replacer, which pushes a
 * numeric constant across the cast in either direction. A constant result becomes the operand cast
 * to the source type, and a constant operand is cast to the fact's type operand and set equal to
 * the result. Unknown values just take the place of the old ones.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

public final class PrimitiveCastExpressionFact extends CastExpressionFact {

  public PrimitiveCastExpressionFact( UnknownValue leftHandSide, UnknownValue operand,
    IModelGeneralType sourceType, IModelGeneralType targetType ) {
    super( leftHandSide, operand, sourceType, targetType );
  }

  /**
   * Not equal assertions are not used by primitive casts.
   */
  @Override
  public boolean assertionsUpdated( Modifications modifications, NotEqualAssertion assertion,
    AbstractSimulationState state ) {
    return false;
  }

  /**
   * Performs the validation using the specified fact.
   *
   * @param fact fact to use for validation.
   * @param modifications to perform.
   */
  @Override
  public void validate( IFact fact, Modifications modifications ) {
    /*
     * No validation is performed for primitive cast expressions.
     */
  }

  @Override
  protected FactValueReplacer<PrimitiveCastExpressionFact> getReplacer( Modifications replacements,
    ISimulationContext simulationContext ) {
    return new Replacer( replacements, simulationContext );
  }

  /**
   * Only the operand counts as right-hand side; the result is the left-hand side.
   */
  @Override
  protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
    visitor.visitUnknownValue( _operand );
  }

  private class Replacer extends FactValueReplacer<PrimitiveCastExpressionFact> {

    protected Replacer( Modifications replacements, ISimulationContext context ) {
      super( replacements, context );
    }

    @Override
    protected void replace0( UnknownValue oldValue, Value newValue ) {
      // A value matching neither side is ignored.
      if( oldValue.equals( _operand ) ) {
        replaceOperand( newValue );
      }
      else if( oldValue.equals( getLeftHandSide() ) ) {
        replaceLeftHandSide( newValue );
      }
    }

    private void replaceLeftHandSide( Value newLhsValue ) {
      // Only numeric constants can be cast back, so anything else is stored as the new left-hand
      // side.
      if( !(newLhsValue instanceof NumericConstant) ) {
        setLeftHandSide( newLhsValue );
      }
      else {
        NumericConstant newLhsConstant = (NumericConstant)newLhsValue;
        // For example, a long result of 5 yields the operand 5 cast to the source type.
        addReplacement( _operand, newLhsConstant.cast( getSourceType() ) );
      }
    }

    private void replaceOperand( Value newOperandValue ) {
      // A non-constant is taken to be an unknown value and becomes the new operand directly.
      if( !(newOperandValue instanceof Constant) ) {
        _operand = (UnknownValue)newOperandValue;
      }
      else {
        Constant newOperandConstant = (Constant)newOperandValue;
        if( newOperandConstant instanceof NumericConstant ) {
          // The cast value is not written into the left-hand side here. Instead, equality with the
          // left-hand side is recorded in the shared replacements, so it is applied through the
          // normal replacement path.
          Constant newLhsValue = ((NumericConstant)newOperandConstant).cast( getTypeOperand() );
          USimulationStateMerging.setEquals( newLhsValue, getLeftHandSide(), _replacements );
        }
        else {
          _operand = (UnknownValue)newOperandValue;
        }
      }
    }

    @Override
    protected PrimitiveCastExpressionFact getFact() {
      // Lets the shared replacer logic act on the enclosing fact instance.
      return PrimitiveCastExpressionFact.this;
    }

  }

}
