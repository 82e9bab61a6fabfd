package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigInteger;

/**
 * Replacer dealing with numeric facts.
 * It is able to do some simplifications of small expressions.
 */
public class ArithmeticFactValueReplacer extends BinaryExpressionFactValueReplacer {

  protected ArithmeticFactValueReplacer( Modifications replacements, BinaryExpressionFact fact, ISimulationContext context ) {
    super( replacements, fact, context );
  }

  /**
   * When expression has form x+y=x or x-y=x, we can assume that y=0.
   */
  private void checkAddingZero() {
    BinaryExpression expression = getFact().getExpression();
    Value[] operands = expression.getOperands();
    BinaryOperator operator = expression.getOperator();
    if( (operator == BinaryOperator.PLUS || operator == BinaryOperator.MINUS)
        && getFact().getLeftHandSide().equals( operands[0] ) && operands[1] instanceof UnknownValue ) {
      // When the fact is x+y=x or x-y=x with y unknown, y is pinned to zero; for MINUS only the
      // right operand qualifies, since x-y=y does not imply x=0.
      USimulationStateMerging.setEquals( operands[1],
                                         UConstant.get( BigInteger.ZERO, getContext().getLanguageDialect() ),
                                         getContext() );
    }
    // Only PLUS is commutative, so y+x=x also gives y=0; MINUS is excluded here because y-x=x says
    // nothing about y being zero.
    if( operator == BinaryOperator.PLUS
        && getFact().getLeftHandSide().equals( operands[1] ) && operands[0] instanceof UnknownValue ) {
      USimulationStateMerging.setEquals( operands[0],
                                         UConstant.get( BigInteger.ZERO, getContext().getLanguageDialect() ),
                                         getContext() );
    }
  }

  @Override
  protected void replaceLeftHandSide( Value newValue ) {
    BinaryExpression expression = getFact().getExpression();

    BinaryOperator operator = expression.getOperator();
    BinaryExpression.OperandsPair operandsPair = BinaryExpression.getOperandsPair( expression );
    Value[] operands = expression.getOperands();

    // checking if we know some operand of constant integer form: if we do then the second operand is calculated, otherwise nothing can be done.
    if( newValue instanceof NumericConstant ) {
      NumericConstant numericConstant = BinaryExpression.getFirstNumericConstant( expression );
      if( numericConstant != null ) {
        NumericConstant lhsConstant = (NumericConstant) newValue;

        // integer division drops the remainder, so it can't be inverted
        if( operator == BinaryOperator.DIVIDE && !UModelGeneralType.isFloatingPointType( lhsConstant.getType() ) && !UModelGeneralType.isFloatingPointType( numericConstant.getType() ) ) {
          getFact().setLeftHandSide( newValue );
          return;
        }

        // Operators without an arithmetic inverse keep the new left-hand side and do not solve for
        // the unknown operand.
        if( operator.invertArithmeticOperator() == null ) {
          getFact().setLeftHandSide( newValue );
          return;
        }

        Value evaluatedValue = null;
        // The operand that is a NumericConstant decides which inverse is used. With lhs 1 and 5 -
        // y, the result is y = 5 - 1 = 4.
        if( operands[0] instanceof NumericConstant ) {
          // x - y = 1 ==> y = x - 1
          evaluatedValue = operator.evaluateSecondOperand( lhsConstant, numericConstant );
        }
        // With y - 5 = 1, the first operand is solved as y = 1 + 5 = 6. If both operands are
        // constants, this branch wins.
        if( operands[1] instanceof NumericConstant ) {
          // y - x = 1 ==> y = x + 1
          evaluatedValue = operator.evaluateFirstOperand( lhsConstant, numericConstant );
        }
        if( evaluatedValue != null ) {
          // A null result from the inverse falls through to plain left-hand-side replacement
          // below.
          addReplacement( operandsPair.getUnknownValueOperand(), evaluatedValue );
          return;
        }
      }
    }

    UnknownValue unknownValueOperand = operandsPair.getUnknownValueOperand();
    Value oppositeOperand = operandsPair.getOppositeOperand();
    if( newValue instanceof BooleanConstant && UOperator.isAnyOf( operator,
                                                                  UOperator.BITWISE ) ) {
      BooleanConstant lhs = (BooleanConstant) newValue;
      // XOR fixes only the relation between the operands, not their values, so the fact is dropped
      // and replaced by equality or inequality.
      if( UOperator.isAnyOf( operator, UOperator.XOR ) ) {
        // x ^ y ==RHS==> x == true ==> x != y
        // y ^ x ==RHS==> x == true ==> x != y
        // x ^ y ==RHS==> x == false ==> x == y
        // y ^ x ==RHS==> x == false ==> x == y
        setShouldBeRemoved();
        if( lhs.isTrue() ) {
          getContext().getSimulationState().assertNotEquality( getContext(), unknownValueOperand, oppositeOperand, _replacements );
        }
        else {
          USimulationStateMerging.setEquals( oppositeOperand, unknownValueOperand, _replacements );
        }
        return;
      }
      else if( lhs.isTrue() == UOperator.isAnyOf( operator, UOperator.AND ) ) {
        // x && y == true ==> x == true, y == true
        // y && x == true ==> x == true, y == true
        // x || y == false ==> x == false, y == false
        // y || x == false ==> x == false, y == false
        USimulationStateMerging.setEquals( newValue, unknownValueOperand, _replacements );
        USimulationStateMerging.setEquals( newValue, oppositeOperand, _replacements );
        setShouldBeRemoved();
        return;
      }
    }

    // Fallback for every case not solved above; the zero check then looks for the x+y=x shape.
    getFact().setLeftHandSide( newValue );
    checkAddingZero();
  }

  @Override
  protected void replaceOperandValue( boolean bFirst, Value newValue ) {
    BinaryExpression expression = getFact().getExpression();
    BinaryOperator operator = expression.getOperator();
    if( bFirst ) {
      Value second = expression.getSecondOperand();
      // Identical operands decide the result whatever their value. The fact is marked for removal,
      // but the constant evaluation below still runs.
      if( second.equals( newValue ) && UOperator.isAnyOf( operator,
                                                          UOperator.BITWISE ) ) {
        // x ^ x ==> lhs == false
        // x & x, x | x ==> lhs == x
        if( UOperator.isAnyOf( operator, UOperator.XOR ) ) {
          USimulationStateMerging.setEquals( getFact().getLeftHandSide(),
                                             UConstant.getLogicalConstant( getFact().getLhsType(), false ),
                                             _replacements );
        }
        else {
          USimulationStateMerging.setEquals( getFact().getLeftHandSide(), newValue, _replacements );
        }
        setShouldBeRemoved();
      }

      // The order of the branches matters: numeric and boolean pairs are evaluated, strings are
      // ignored, other constants against a known value cannot be evaluated, and anything else just
      // substitutes the operand.
      if( newValue instanceof NumericConstant && second instanceof NumericConstant ) {
        replaceNumericConstant( (NumericConstant) newValue, operator, (NumericConstant) second );
      }
      else if( newValue instanceof BooleanConstant && second instanceof BooleanConstant ) {
        replaceBooleanConstant( (BooleanConstant) newValue, operator, (BooleanConstant) second );
      }
      else if( newValue instanceof StringConstant && !(second instanceof UnknownValue) ) {
        // string operands against a known value are left untouched
      }
      else if( newValue instanceof Constant && !(second instanceof UnknownValue) ) {
        replaceUnsupportedConstant( second, operator, (Constant)newValue );
      }
      else {
        expression.setFirstOperand( newValue );
        notifyInequalityGraphChanged();
      }
    }
    else {
      // A divisor that is a numeric constant zero makes the fact contradictory, so an
      // ErroneousFactException is thrown.
      if( UOperator.isAnyOf( operator, UOperator.DIVIDE_REMAINDER ) &&
          UConstant.isZero( newValue ) ){
        // exception occurs: x / y or x % y where y must be zero
        throw new ErroneousFactException( "Divider can't be zero" );
      }

      Value first = expression.getFirstOperand();
      // The argument order keeps the first operand on the left, because MINUS, DIVIDE and similar
      // operators are not commutative.
      if( newValue instanceof NumericConstant && first instanceof NumericConstant) {
        replaceNumericConstant( (NumericConstant) first, operator, (NumericConstant) newValue );
      }
      else if( newValue instanceof BooleanConstant && first instanceof BooleanConstant ) {
        replaceBooleanConstant( (BooleanConstant) first, operator, (BooleanConstant) newValue );
      }
      else if( newValue instanceof StringConstant && !(first instanceof UnknownValue) ) {
        // string operands against a known value are left untouched
      }
      else if( newValue instanceof Constant && !(first instanceof UnknownValue) ) {
        replaceUnsupportedConstant( newValue, operator, (Constant)first );
      }
      else {
        expression.setSecondOperand( newValue );
        notifyInequalityGraphChanged();
      }
    }
    // Runs after every operand substitution, because the new operand may make the left-hand side
    // equal to an operand.
    checkAddingZero();
  }

  private void replaceNumericConstant( NumericConstant newValue, BinaryOperator operator, NumericConstant operand ) {
    // A null result or an unsigned left-hand side with negative size cannot be represented, so the
    // fact is dropped rather than given a wrong value.
    PrimitiveConstant result = operator.evaluate( newValue, operand );
    IModelGeneralType lhsType = getFact().getLhsType();
    if( result == null ||
        (lhsType != null &&
         UModelGeneralType.isUnsigned( lhsType ) &&
          lhsType.getSize() < 0) ) {
        // there is probably integer overflow in case of modification result type
        // from signed...LONG to unsigned...LONG
        setShouldBeRemoved();
    }
    else {
      // there is probably integer overflow in case of modification result type
      // from signed/unsigned
      if( lhsType != null &&
          (UModelGeneralType.isUnsigned( lhsType ) !=
           UModelGeneralType.isUnsigned( result.getType() )) ) {
        if( result instanceof IntegerConstant ) {
        	result = ((IntegerConstant) result).cast(lhsType);
        }
        else {
          setShouldBeRemoved();
          return;
        }
      }
      USimulationStateMerging.setEquals( getFact().getLeftHandSide(), result, _replacements );
    }
  }

  private void replaceBooleanConstant( BooleanConstant newValue, BinaryOperator operator, BooleanConstant operand ) {
    // Only bitwise and logical operators are evaluated for booleans; any other operator leaves the
    // fact unchanged.
    if( UOperator.isAnyOf( operator, UOperator.BITWISE ) ){
      Value result = BinaryExpressionProcessor.processArithmeticOperation( getContext(),
                                                                           newValue,
                                                                           operand,
                                                                           operator,
                                                                           null,
                                                                           false );
      USimulationStateMerging.setEquals( getFact().getLeftHandSide(), result, _replacements );
    }
  }

  /**
   * This method is used in a case where this object replacer is not able to modify a fact that should be modified.
   * It may occur when a fact concerns values of an unsupported type.
   */
  private void replaceUnsupportedConstant( Value second, BinaryOperator operator, Constant newValue ) {
    // The fact cannot be evaluated for this constant type, so it is logged and removed instead of
    // being kept inaccurate.
    Logger.INSTANCE.warn( String.format( "Unevaluable binary fact: %s %s %s\")", newValue, operator, second ) );
    this.setShouldBeRemoved();
  }

  private void notifyInequalityGraphChanged() {
    USimulationState.notifyInequalityGraphUpdated( _replacements, getFact(), getContext() );
  }

}
