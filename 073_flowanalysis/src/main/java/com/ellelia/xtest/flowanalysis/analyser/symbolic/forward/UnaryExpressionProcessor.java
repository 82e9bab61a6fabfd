/*
 * Turns a unary operator expression on the right-hand side of an assignment into an assignment
 * simulator. process dispatches on the operator: not, minus and complement go to processEvaluable,
 * address-of gets an AddressOfAssignmentSimulator, and any other operator is rewritten as a
 * compound binary assignment for BinaryExpressionProcessor. processEvaluable first calls
 * processArithmetic, which folds constants and reuses unary or binary facts already recorded in
 * the simulation state for the operand. Only when nothing matches does it declare a fresh unknown
 * value tied to the operand by a new unary fact. One shared instance is exposed through INSTANCE.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.AddressOfAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.LogicalFactDeclarationSimulator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.math.BigInteger;

public final class UnaryExpressionProcessor implements IRhsProcessor {

  /**
   * Private so that INSTANCE stays the only instance.
   */
  private UnaryExpressionProcessor() {
    // hide constructor
  }

  @Override
  public final IAssignmentSimulator process(
    final IExpression expression,
    final ISimulationContext context) {
    UnaryOperatorExpression unaryOperatorExpression = (UnaryOperatorExpression)expression;
    UnaryOperator operator = unaryOperatorExpression.getUnaryOperator();
    // A unary expression carries exactly one operand, taken from the first slot.
    ISimpleExpression operand = expression.getValues()[0];
    // Evaluable operators work on the operand's current value, so it is read from the state first.
    // Address-of needs the operand expression itself rather than its value, so it skips that read.
    if (UOperator.isAnyOf(operator, _EVALUABLE)) {
      Value operandValue = USimulationState.getValue(context, operand);
      return processEvaluable(context, operator, operandValue);
    } else if (UnaryOperator.ADDRESS == operator) {
      return new AddressOfAssignmentSimulator(operand);
    } else {
      // Only increment and decrement are expected here; any other operator makes
      // processIncrementDecrementExpression throw IllegalStateException.
      return processIncrementDecrementExpression(context, operand, operator);
    }
  }

  public static IAssignmentSimulator processEvaluable(
    final ISimulationContext context,
    final UnaryOperator operator,
    final Value operandValue) {
    ArithmeticOperationResult result = processArithmetic(context, operator, operandValue);
    // Null means no folding or known fact applied, so the result must be described symbolically by
    // a new unknown value.
    if (result == null) {
      SimulationState simulationState = context.getSimulationState();
      UnknownValue leftHandSide = simulationState.createUnknownValue();
      // At this point operandValue is not a constant, so it is treated as an unknown value that
      // the new fact relates to the fresh left-hand side.
      UnaryExpressionFact fact =
        simulationState.createUnaryExpressionFact(leftHandSide, operator, (UnknownValue)operandValue, context);
      // Logical not gets a LogicalFactDeclarationSimulator so that the negated value is declared
      // as a logical fact. Minus and complement only carry the unary fact.
      result = UOperator.isAnyOf(operator, UOperator.NOT)
          ? new ArithmeticOperationResult(new LogicalFactDeclarationSimulator(fact), leftHandSide, fact)
          : new ArithmeticOperationResult(fact);
    }

    return result.getSimulator();
  }

  /**
   * Performs arithmetic operation if it's possible and returns created value for its result.
   * 
   * @param context simulation context.
   * @param operator operator.
   * @param operandValue operand value.
   * @return arithmetic operation result or {@code null} if arithmetic operation calculation wasn't
   *         recognized.
   */
  public static Value processArithmeticOperation(
    final ISimulationContext context,
    final UnaryOperator operator,
    final Value operandValue) {
    // Yields only the resulting value, without a simulator. Non-evaluable operators such as
    // increment yield null without any attempt at simplification.
    return UOperator.isAnyOf(operator, _EVALUABLE)
        ? ArithmeticOperationResult.getRhsValue(processArithmetic(context, operator, operandValue))
        : null;
  }

  /**
   * Performs simplification of unary arithmetic expression if it's possible.
   * 
   * @return unary expression simplification result or {@code null} if simplification can't be
   *         performed.
   */
  private static ArithmeticOperationResult processArithmetic(
    final ISimulationContext context,
    final UnaryOperator operator,
    final Value operandValue) {
    SimulationState simulationState = context.getSimulationState();
    // A constant operand is folded directly by the operator, for example minus applied to constant
    // 5 gives constant -5.
    if (operandValue instanceof Constant) {
      return new ArithmeticOperationResult(operator.evaluate((PrimitiveConstant)operandValue));
    } else if (UnaryOperator.MINUS.equals(operator) && operandValue instanceof UnknownValue) {
      // A null result from the minus rewrite is not final: the loop below may still find an
      // involution fact.
      ArithmeticOperationResult result = processUnaryMinus(context, (UnknownValue)operandValue);
      if (result != null) {
        return result;
      }
    }
    // Scans the facts attached to the operand for one that produced it with the same operator.
    for (IFact fact : simulationState.getFacts((UnknownValue)operandValue)) {
      if (fact instanceof UnaryExpressionFact) {
        UnaryExpressionFact unaryFact = (UnaryExpressionFact)fact;
        // The left-hand-side check is needed because the operand's facts also include facts where
        // it is the operand rather than the result. Example: x = -a is recorded, so -x returns a
        // itself and no new value is created.
        if (operator.equals(unaryFact.getOperator()) && operandValue.equals(unaryFact.getLeftHandSide())) {
          /*
           * operator has involution feature: operates its own reverse.
           */
          return new ArithmeticOperationResult(unaryFact.getOperand());
        }
      }
    }
    return null;
  }

  /**
   * Tries to express -x through a binary fact that defines x, creating a new unknown value with a
   * rewritten binary fact.
   */
  private static ArithmeticOperationResult processUnaryMinus(
    final ISimulationContext context,
    final UnknownValue operandValue) {
    SimulationState simulationState = context.getSimulationState();
    for (IFact fact : simulationState.getFacts(operandValue)) {
      if (fact instanceof BinaryExpressionFact) {
        BinaryExpressionFact binaryFact = (BinaryExpressionFact)fact;
        BinaryExpression expression = binaryFact.getExpression();
        // Only facts where x is the defined value count; facts that merely use x are skipped.
        if (binaryFact.getLeftHandSide().equals(operandValue)) {
          Value operand1 = expression.getFirstOperand();
          Value operand2 = expression.getSecondOperand();
          // Negating a difference swaps its operands: x = a - b gives -x = b - a.
          if (BinaryOperator.MINUS.equals(expression.getOperator())) {
            UnknownValue leftHandSide = simulationState.createUnknownValue();
            BinaryExpression newExpression = BinaryExpression.create(expression.getOperator(), operand2, operand1);
            BinaryExpressionFact newFact = simulationState.createBinaryExpressionFact(leftHandSide, newExpression);
            return new ArithmeticOperationResult(newFact);
          } else if (BinaryOperator.PLUS.equals(expression.getOperator())) {
            UnknownValue leftHandSide = simulationState.createUnknownValue();
            BinaryExpression newExpression = null;
            if (operand1 instanceof PrimitiveConstant) {
              PrimitiveConstant negatedOperand1 = ((PrimitiveConstant)operand1).negate();
              newExpression = new BinaryExpression(BinaryOperator.MINUS, negatedOperand1, (UnknownValue)operand2);
            } else if (operand2 instanceof PrimitiveConstant) {
              PrimitiveConstant negatedOperand2 = ((PrimitiveConstant)operand2).negate();
              newExpression = new BinaryExpression(BinaryOperator.MINUS, negatedOperand2, (UnknownValue)operand1);
            }
            // A sum with no constant operand leaves newExpression null, and the loop goes on to
            // the next fact.
            if (newExpression != null) {
              return new ArithmeticOperationResult(simulationState.createBinaryExpressionFact(leftHandSide, newExpression));
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Maps increment to += 1 and decrement to -= 1, with the constant one built for the context's
   * language dialect. Any other operator yields null.
   */
  public static BinaryOperatorExpression getBinaryExpressionFromIncrementDecrement(ISimulationContext context, ISimpleExpression operandExpression, Operator operator) {
    BinaryOperator binaryOperator;
    if (UnaryOperator.INCREMENT == operator) {
      binaryOperator = BinaryOperator.PLUS_ASSIGN;
    } else if (UnaryOperator.DECREMENT == operator) {
      binaryOperator = BinaryOperator.MINUS_ASSIGN;
    } else {
      return null;
    }

    return new BinaryOperatorExpression(binaryOperator, operandExpression, UConstant.get(BigInteger.ONE,
        context.getLanguageDialect()));
  }

  private static IAssignmentSimulator processIncrementDecrementExpression(
    final ISimulationContext context,
    final ISimpleExpression operandExpression,
    final UnaryOperator operator) {
    BinaryOperatorExpression expression =
      getBinaryExpressionFromIncrementDecrement(context, operandExpression, operator);
    // Reaching here with an operator that is neither increment nor decrement makes the rewrite
    // fail.
    if (expression == null) {
      throw new IllegalStateException();
    }

    // The binary processor then simulates the rewritten x += 1 or x -= 1 in the same context.
    return BinaryExpressionProcessor.INSTANCE.process(expression, context);
  }

  public static final IRhsProcessor INSTANCE = new UnaryExpressionProcessor();

  /**
   * Bit mask of the operator ids that processArithmetic can evaluate, combined by bitwise or and
   * tested through UOperator.isAnyOf.
   */
  private static final long _EVALUABLE = UOperator.NOT | UnaryOperator.MINUS._id | UOperator.COMPLEMENT;
}
