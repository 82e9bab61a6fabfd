/*
 * Holds a two-operand fact expression: a BinaryOperator with its assignment form stripped, plus
 * two operand values kept by NAryExpression. The static helpers locate the unknown operand or a
 * constant operand by checking the first operand before the second. OperandsPair gives callers the
 * unknown operand and its opposite, whatever their order. The package-private setters and swap
 * write through the array returned by getOperands, and ArithmeticFactValueReplacer uses them to
 * substitute operands.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public final class BinaryExpression extends NAryExpression {

  public BinaryExpression( BinaryOperator operator, UnknownValue firstOperand, Value secondValue ) {
    // The operator passes through stripAssignment before storage, so getOperator returns the
    // stripped operator, not the argument.
    super( operator.stripAssignment(), firstOperand, secondValue );
  }

  public BinaryExpression( BinaryOperator operator, Value firstOperand, UnknownValue secondValue ) {
    super( operator.stripAssignment(), firstOperand, secondValue );
  }

  /**
   * Accepts two known values; create never calls it, since create returns null unless an operand
   * is an UnknownValue.
   */
  public BinaryExpression( BinaryOperator operator, Value firstOperand, Value secondValue ) {
    super( operator.stripAssignment(), firstOperand, secondValue );
  }

  public Value getFirstOperand() {
    return getOperands()[0];
  }

  public Value getSecondOperand() {
    return getOperands()[1];
  }

  @Override
  public BinaryOperator getOperator() {
    return (BinaryOperator) super.getOperator();
  }

  /**
   * Exchanges the operands in place; an OperandsPair built earlier keeps the values it captured.
   */
  void swap() {
    Value[] operands = getOperands();
    Value tmp = operands[0];
    operands[0] = operands[1];
    operands[1] = tmp;
  }

  void setFirstOperand( Value operand ) {
    getOperands()[0] = operand;
  }

  void setSecondOperand( Value operand ) {
    getOperands()[1] = operand;
  }

  /**
   * operand1 is checked first, so two unknown operands select the first overload; with no unknown
   * operand the result is null and callers must handle it.
   */
  public static BinaryExpression create( BinaryOperator binaryOperator, Value operand1, Value operand2 ) {
    if( operand1 instanceof UnknownValue ) {
      return new BinaryExpression( binaryOperator, (UnknownValue) operand1, operand2 );
    }
    else if( operand2 instanceof UnknownValue ) {
      return new BinaryExpression( binaryOperator, operand1, (UnknownValue) operand2 );
    }
    else {
      return null;
    }
  }

  /**
   * Gets an unknown value which is an operand of given <code>BinaryExpression</code>.
   *
   * @return first unknown value of given <code>expression</code>
   */
  public static UnknownValue getFirstUnknownValue( BinaryExpression expression ) {
    // Expects at least one UnknownValue operand; otherwise the cast of the second operand fails.
    Value[] operands = expression.getOperands();
    return ( operands[0] instanceof UnknownValue )
    ? (UnknownValue) operands[0]
    : (UnknownValue) operands[1];
  }

  /**
   * Gets integer constant which is an operand of given <code>BinaryExpression</code>.
   */
  public static IntegerConstant getFirstIntegerConstant( BinaryExpression expression ) {
    Value[] operands = expression.getOperands();
    if( operands[0] instanceof IntegerConstant ) {
      return (IntegerConstant) operands[0];
    }
    else if( operands[1] instanceof IntegerConstant ) {
      return (IntegerConstant) operands[1];
    }
    return null;
  }

  /**
   * The first operand wins: for 2 - 3 the result is the constant 2.
   */
  public static NumericConstant getFirstNumericConstant( BinaryExpression expression ) {
    Value[] operands = expression.getOperands();
    if( operands[0] instanceof NumericConstant ) {
      return (NumericConstant) operands[0];
    }
    else if( operands[1] instanceof NumericConstant ) {
      return (NumericConstant) operands[1];
    }
    return null;
  }

  /**
   *
   * Gets pair of operands of given <code>expression</code>. It is guaranteed that the first of result
   * pair is an {@link UnknownValue}.
   *
   * @return pair of operands
   */
  public static OperandsPair getOperandsPair( BinaryExpression expression ) {
    // When both operands are unknown, the first operand becomes the unknown side of the pair.
    Value[] operands = expression.getOperands();
    if( operands[0] instanceof UnknownValue ) {
      return expression.new OperandsPair( (UnknownValue) operands[0], operands[1] );
    }
    else {
      return expression.new OperandsPair( (UnknownValue) operands[1], operands[0] );
    }
  }

  /**
   * An inner class, created through expression.new; it stores operand references taken at creation
   * and does not follow later setFirstOperand, setSecondOperand or swap calls.
   */
  public final class OperandsPair {

    private final UnknownValue _unknownValueOperand;
    private final Value _oppositeOperand;

    OperandsPair( UnknownValue unknownValueOperand, Value oppositeOperand ) {
      this._unknownValueOperand = unknownValueOperand;
      this._oppositeOperand = oppositeOperand;
    }

    public UnknownValue getUnknownValueOperand() {
      return _unknownValueOperand;
    }

    public Value getOppositeOperand() {
      return _oppositeOperand;
    }

  }

}
