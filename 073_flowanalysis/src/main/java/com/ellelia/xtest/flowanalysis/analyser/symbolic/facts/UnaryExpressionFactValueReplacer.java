/*
 * Updates a unary operation fact (result = operator applied to operand) when one of its unknown
 * values is replaced during symbolic simulation. A replacement on the result or the operand either
 * rewrites the fact in place or, once a side becomes constant, derives a constant for the other
 * side by evaluating the operator and queues it through addReplacement. The case where result and
 * operand become the same unknown is resolved or flagged separately.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Replaces values in the unary operation facts.
 */
public class UnaryExpressionFactValueReplacer extends FactValueReplacer<UnaryExpressionFact> {

  private final UnaryExpressionFact _unaryExpressionFact;

  public UnaryExpressionFactValueReplacer( Modifications replacements,
                                           UnaryExpressionFact unaryExpressionFact,
                                           ISimulationContext simulationContext ) {
    super( replacements, simulationContext );
    _unaryExpressionFact = unaryExpressionFact;
  }

  @Override
  protected UnaryExpressionFact getFact() {
    return _unaryExpressionFact;
  }

  @Override
  protected final void replace0( UnknownValue oldValue, Value newValue ) {
    // Any value other than the left-hand side is taken to be the operand, because the fact holds
    // only these two unknowns.
    if( oldValue.equals( _unaryExpressionFact.getLeftHandSide() ) ) {
      replaceLeftHandSide( newValue );
    }
    else {
      replaceOperand( newValue );
    }
  }

  private void replaceOperand( Value newOperandValue ) {
    // The left-hand side is cast to UnknownValue here, so it must still be unknown whenever the
    // operand is replaced.
    UnknownValue leftHandSide = (UnknownValue)_unaryExpressionFact.getLeftHandSide();
    if( newOperandValue instanceof UnknownValue ) {
      if( newOperandValue.equals( leftHandSide ) ) {
        operandEqualsToLhs( (UnknownValue)newOperandValue );
      }
      else {
        _unaryExpressionFact.setOperand( (UnknownValue)newOperandValue );
      }
    }
    else {
      // A constant operand makes the result computable. The left-hand side is replaced by the
      // operator's value for that constant instead of keeping the fact.
      addReplacement( leftHandSide, getReplacementValue( newOperandValue ) );
    }
  }

  private Constant getReplacementValue( Value newValue ) {
    // Only valid for primitive constants and unary operators, since both casts fail otherwise.
    return ((UnaryOperator)_unaryExpressionFact.getOperator()).evaluate( (PrimitiveConstant)newValue );
  }

  private void replaceLeftHandSide( Value newLhsValue ) {
    UnknownValue operand = _unaryExpressionFact.getOperand();
    Operator operator = _unaryExpressionFact.getOperator();
    
    if( newLhsValue instanceof UnknownValue ) {
      // Replacing the result with the operand's own unknown turns the fact into x = op x.
      if( newLhsValue.equals( operand ) ) {
        operandEqualsToLhs( (UnknownValue)newLhsValue );
      }
      else {
        // For NOT, if the context already knows the new result's truth value, both sides are
        // pinned. The result becomes the logical constant of the fact's type, and the operand
        // becomes NOT applied to it.
        if( UOperator.isAnyOf( operator, UOperator.NOT ) ) {
          Boolean isTrue = USimulationState.getLogicalValue( getContext(), newLhsValue );
          if (isTrue != null ) {
            PrimitiveConstant resolvedLhsValue = UConstant.getLogicalConstant( _unaryExpressionFact.getLhsType(), isTrue );
            addReplacement( (UnknownValue)newLhsValue, resolvedLhsValue );
            addReplacement( operand, getReplacementValue( resolvedLhsValue ) );
          }
        }

        // The fact is still rewritten even when constants were queued above.
        _unaryExpressionFact.setLeftHandSide( newLhsValue );
      }
    }
    else {
      // A constant result gives the operand by applying the same operator to that constant.
      addReplacement( operand, getReplacementValue( newLhsValue ) );
    }
  }

  private void operandEqualsToLhs( UnknownValue newLhsValue ) {
    // x = -x holds only for zero, so the unknown becomes zero of the fact's type. Any other
    // operator, such as NOT, makes the fact unsatisfiable.
    if( _unaryExpressionFact.getOperator() == UnaryOperator.MINUS ) {
      addReplacement( newLhsValue, UConstant.getZero( _unaryExpressionFact.getLhsType() ) );
    }
    else {
      indicateFactIsErroneous( _unaryExpressionFact );
    }
  }
}
