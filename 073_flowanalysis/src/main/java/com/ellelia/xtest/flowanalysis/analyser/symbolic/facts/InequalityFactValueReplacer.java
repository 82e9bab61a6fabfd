/*
 * Applies value substitutions to a binary fact whose operator is an inequality, in the form "lhs =
 * a op b". When the left-hand side turns into a known logical value, the relation that then holds
 * is added to the simulation state's inequalities graph, the operands' dependents are notified,
 * and the fact is dropped. When an operand changes, the comparison is settled where possible, by
 * two numeric constants, identical operands or an answer from the graph, and the left-hand side is
 * then replaced by a logical constant. Otherwise the new operand is stored in the expression.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.UInequality;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * {@link FactValueReplacer} for {@link InequalityOperator}.
 */
public class InequalityFactValueReplacer extends BinaryExpressionFactValueReplacer {

  public InequalityFactValueReplacer( Modifications replacements,
                                      BinaryExpressionFact fact,
                                      ISimulationContext context )
  {
    super( replacements, fact, context );
  }

  @Override
  protected void replaceLeftHandSide( Value newValue ) {
    BinaryExpressionFact fact = getFact();
    ISimulationContext context = getContext();
    // The result is null when the new value's truth is not known, and then the fact only takes the
    // new value as its left-hand side.
    Boolean isTrue = USimulationState.getLogicalValue( context, newValue );
    if( isTrue != null ) {
      BinaryExpression expression = fact.getExpression();
      InequalityOperator operator = (InequalityOperator)expression.getOperator();
      // A false result means the opposite relation holds, so the negated operator is what gets
      // recorded in the graph.
      if( !isTrue.booleanValue() ) {
        operator = (InequalityOperator)operator.negate();
      }
      // The graph takes the unknown operand and the value it is compared with, whichever side of
      // the expression each stands on.
      BinaryExpression.OperandsPair operandsPair = BinaryExpression.getOperandsPair( expression );
      UnknownValue unknownValueOperand = operandsPair.getUnknownValueOperand();
      Value oppositeOperand = operandsPair.getOppositeOperand();
      getSimulationState().getInequalitiesGraph().addInequality( context,
                                                                 _replacements,
                                                                 unknownValueOperand,
                                                                 oppositeOperand,
                                                                 operator );
      getSimulationState().notifyInequalitiesGraphUpdated( _replacements, unknownValueOperand, context );
      // If the other side is unknown too, its dependents are notified as well, since the new edge
      // concerns both values.
      if( oppositeOperand instanceof UnknownValue ) {
        getSimulationState().notifyInequalitiesGraphUpdated( _replacements,
                                                             (UnknownValue)oppositeOperand,
                                                             context );
      }
      // The relation now lives in the graph, so the fact has nothing left to say.
      setShouldBeRemoved();
    }
    else {
      fact.setLeftHandSide( newValue );
    }
  }

  @Override
  protected void replaceOperandValue( boolean bFirst, Value newValue ) {
    BinaryExpressionFact fact = getFact();
    BinaryExpression expression = fact.getExpression();
    InequalityOperator operator = (InequalityOperator)expression.getOperator();
    if( bFirst ) {
      Value secondOperand = expression.getSecondOperand();
      // A constant first operand with a constant second operand is evaluated at once; with an
      // unknown second operand, the expression is rebuilt with the operands swapped and the
      // operator inverted, so that the unknown stands first.
      if( newValue instanceof NumericConstant ) {
        if( secondOperand instanceof NumericConstant ) {
          replaceLhs( UInequality.calculateBooleanResult( (NumericConstant)newValue,
                                                          (NumericConstant)secondOperand,
                                                          operator ) );
        }
        else if( checkInequalitiesGraph( newValue, secondOperand ) ) {
          fact.setExpression( new BinaryExpression( operator.invert(), (UnknownValue)secondOperand, newValue ) );
        }
      }
      else if( newValue.equalValue( secondOperand ) ) {
        // The same value on both sides satisfies only a non-strict operator: x <= x is true, x < x
        // is false.
        replaceLhs( !operator.isStrict() );
      }
      else if( checkInequalitiesGraph( newValue, secondOperand ) ) {
        fact.getExpression().setFirstOperand( newValue );
      }
    }
    else {
      Value firstOperand = expression.getFirstOperand();
      if( newValue.equals( firstOperand ) ) {
        replaceLhs( !operator.isStrict() );
      }
      else if( checkInequalitiesGraph( firstOperand, newValue ) ) {
        fact.getExpression().setSecondOperand( newValue );
      }
    }
  }

  /**
   * Returns false when the graph already settles the comparison; the left-hand side has then been
   * replaced and the caller must not store the operand. Returns true when the operand should be
   * kept.
   */
  private boolean checkInequalitiesGraph( Value firstOperand, Value secondOperand ) {
    BinaryExpressionFact fact = getFact();
    Boolean checkResult = getSimulationState().getInequalitiesGraph().checkInequality( (InequalityOperator)fact.getExpression()
                                                                                                               .getOperator(),
                                                                                       firstOperand,
                                                                                       secondOperand );
    if( checkResult != null ) {
      replaceLhs( checkResult.booleanValue() );
      return false;
    }
    return true;
  }

  /**
   * Replaces the fact's left-hand side, cast as an unknown value, with the logical constant of the
   * fact's lhs type.
   */
  private void replaceLhs( boolean value ) {
    BinaryExpressionFact fact = getFact();
    addReplacement( (UnknownValue)fact.getLeftHandSide(), UConstant.getLogicalConstant( fact.getLhsType(),
                                                                                        value ) );
  }
}
