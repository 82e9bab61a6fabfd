package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnaryExpressionFact;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigInteger;

/**
 * Used to process {@link IFact facts} to refine the result of computation
 * <code>operand1 operator operand2</code>.
 */
public class FactProcessor {

   private FactProcessor() {
   }

   public static final FactProcessor INSTANCE = new FactProcessor();

   /**
    * Process the facts and try to get the result of binary expression.
    * 
    * @param context
    * @param lhs
    *           Left hand side value of binary expression.
    * @param rhs
    *           Right hand side value of binary expression.
    * @param binaryOperator
    * @param ignoredFact
    *           Ignore the given facts, this is commonly used to avoid repeat
    *           processing of a fact.
    * @return The processed result of the given binary expression, or
    *         <code>null</code> if cannot be refined.
    */
   public ArithmeticOperationResult process( ISimulationContext context,
      Value lhs,
      Value rhs,
      BinaryOperator binaryOperator,
      IFact ignoredFact ) {
      // Null means no fact refined the expression; the left operand is tried first so its facts
      // take precedence over those of the right one.
      ArithmeticOperationResult result = null;
      if ( lhs instanceof UnknownValue ) {
         result = process( context, (UnknownValue)lhs, rhs, binaryOperator, ignoredFact, false );
      }

      if ( result == null ) {
         if ( rhs instanceof UnknownValue ) {
            // Here the unknown sits on the right, so for a non-commutative operator such as MINUS
            // the expression is lhs op rhs with the operands swapped, hence bInverted; for PLUS or
            // TIMES the order does not matter.
            result = process( context, (UnknownValue)rhs, lhs, binaryOperator, ignoredFact,
               !binaryOperator.isCommutative() );
         }
      }

      return result;
   }

   /**
    * Processes facts for unknown value.
    * 
    * @param context
    * @param operand1 One of the operands of the binary expression, an unknown value. 
    * @param operand2 The other operand of the binary expression.
    * @param operator Operator of binary expression. <code>operator</code> and <code>bInverted</code> can together represent both 
    * <code>operand1 operator operand2</code> and <code>operand2 operator operand1</code>.
    * @param ignoredFact Ignore the given facts, this is commonly used to avoid repeat processing of a fact.
    * @param bInverted If true then <code>operand2 operator operand1</code> will be processed.
    * @return Processed result of the expression or <code>null</code> if cannot get a result.
    */
   private ArithmeticOperationResult process( ISimulationContext context,
      UnknownValue operand1,
      Value operand2,
      BinaryOperator operator,
      IFact ignoredFact,
      boolean bInverted ) {
      // The first fact whose operators match decides the result: each branch returns directly,
      // even when the handler returns null, so later facts for the same value are not tried once a
      // matching pair of operators is found.
      for( IFact fact : context.getSimulationState().getFacts( operand1 ) ) {
         // Skipping the fact the caller is already processing keeps a fact from refining itself
         // again and again.
         if( fact.equals( ignoredFact ) ) {
            continue;
         }

         if( fact instanceof BinaryExpressionFact ) {
            BinaryExpressionFact binExprFact = (BinaryExpressionFact)fact;
            BinaryOperator factBinaryOperator = binExprFact.getExpression().getOperator();

            // y = a + a ==> x = y + a
            if( factBinaryOperator.equals( BinaryOperator.PLUS ) && operator.equals( BinaryOperator.PLUS ) ) {
               return processBinaryExprPlusAndPlus( context, binExprFact, operand1, operand2 );
            }

            // y = a + a ==> x = a * 2
            if( factBinaryOperator.equals( BinaryOperator.PLUS ) && operator.equals( BinaryOperator.TIMES ) ) {
               return processBinaryExprPlusAndTimes( context, binExprFact, operand1, operand2 );
            }

            // y = a + b ==> x = y - a 
            if( factBinaryOperator.equals( BinaryOperator.PLUS ) && operator.equals( BinaryOperator.MINUS ) ) {
               return processBinaryExprPlusAndMinus( context, binExprFact, operand1, operand2, bInverted );
            }

            // y = c * a ==> x = y - a
            if( factBinaryOperator.equals( BinaryOperator.TIMES ) && operator.equals( BinaryOperator.MINUS ) ) {
               return processBinaryExprTimesAndMinus( context, binExprFact, operand1, operand2, bInverted );
            }

            // y = c * a ==> x = y + a
            if( factBinaryOperator.equals( BinaryOperator.TIMES ) && operator.equals( BinaryOperator.PLUS ) ) {
               return processBinaryExprTimesAndPlus( context, binExprFact, operand1, operand2 );
            }

            // y = a * b ==> x = y / b
            if( factBinaryOperator.equals( BinaryOperator.TIMES ) && operator.equals( BinaryOperator.DIVIDE )
               && !bInverted ) {
               // Only the non-inverted form is handled, since b / y cannot be simplified from y =
               // a * b.
               return processBinaryExprTimesAndDivide( context, binExprFact, operand1, operand2 );
            }

            // y = a / b ==> x = y * b
            if( factBinaryOperator.equals( BinaryOperator.DIVIDE ) && operator.equals( BinaryOperator.TIMES ) ) {
               return processBinaryExprDivideAndTimes( context, binExprFact, operand1, operand2 );
            }

            // y = a - b ==> x = a - y 
            if( factBinaryOperator.equals( BinaryOperator.MINUS ) && operator.equals( BinaryOperator.MINUS ) ) {
               return processBinaryExprMinusAndMinus( context, binExprFact, operand1, operand2, bInverted );
            }
            // y = a - b ==> x = y + b 
            if( factBinaryOperator.equals( BinaryOperator.MINUS ) && operator.equals( BinaryOperator.PLUS ) ) {
               return processBinaryExprMinusAndPlus( context, binExprFact, operand1, operand2 );
            }
         }

         if( fact instanceof UnaryExpressionFact ) {
            UnaryExpressionFact unExprFact = (UnaryExpressionFact)fact;
            Operator factUnExprOperator = unExprFact.getOperator();

            // y = - a ==> x = y + a
            if( factUnExprOperator.equals( UnaryOperator.MINUS ) && operator.equals( BinaryOperator.PLUS ) ) {
               return processUnaryExprMinusAndPlus( context, unExprFact, operand1, operand2 );
            }
         }
      }

      return null;
   }

   /**
    * Returns the constant and the other operand of an expression, or null when neither operand is
    * an integer constant; when both are constants the first one counts as the constant.
    */
   private Pair<IntegerConstant,Value> findConstAndNonConstOperand( BinaryExpression binExpression ) {
      return findConstAndNonConstOperand( binExpression.getFirstOperand(), binExpression.getSecondOperand() );
   }

   private Pair<IntegerConstant,Value> findConstAndNonConstOperand( Value value1, Value value2 ) {
      if( value1 instanceof IntegerConstant ) {
         return new Pair<IntegerConstant,Value>( (IntegerConstant)value1, value2 );
      }

      if( value2 instanceof IntegerConstant ) {
         return new Pair<IntegerConstant,Value>( (IntegerConstant)value2, value1 );
      }

      return null;
   }

   /**
    * Just returns the negated result
    * @param value 
    */
   private ArithmeticOperationResult negate( ISimulationContext context, Value value ) {
      // Constants are negated directly; an unknown gets a fresh unknown value tied to it by a
      // unary minus fact. Any other value gives null.
      if( value instanceof NumericConstant ) {
         return new ArithmeticOperationResult( ( (NumericConstant)value ).negate() );
      }
      else if( value instanceof UnknownValue ) {
         SimulationState simulationState = context.getSimulationState();
         UnknownValue newResult = simulationState.createUnknownValue();
         UnaryExpressionFact fact = simulationState.createUnaryExpressionFact( newResult, UnaryOperator.MINUS,
            (UnknownValue)value, context );
         return new ArithmeticOperationResult( fact );
      }

      return null;
   }

   private ArithmeticOperationResult createTimesArithmeticOperationResult( ISimulationContext context,
      BigInteger multiplyValue,
      Value multipliedValue ) {
      // The multiplier is compared through intValue, so only its low 32 bits count: a huge
      // BigInteger whose low bits equal 0, 1 or -1 takes these shortcuts.
      if( multiplyValue.intValue() == 0 ) {
         // Anything times 0 is 0, whatever the multiplied value is.
         IntegerConstant zero = UConstant.getZero( context.getLanguageDialect() );
         return new ArithmeticOperationResult( zero );
      }
      else if( multiplyValue.intValue() == -1 ) {
         return negate( context, multipliedValue );
      }
      else if( multiplyValue.intValue() == 1 ) {
         return new ArithmeticOperationResult( multipliedValue );
      }

      // For any other multiplier a fresh unknown is created with the fact unknown = multiplier *
      // value, e.g. multiplier 4 and value a give t = 4 * a.
      SimulationState simState = context.getSimulationState();
      IModelGeneralType intType = UConstant.getIntegerType( context.getLanguageDialect() );
      IntegerConstant newMultiplyConst = IntegerConstant.get( intType, multiplyValue );
      BinaryExpression newBinExpr = new BinaryExpression( BinaryOperator.TIMES, newMultiplyConst, multipliedValue );
      BinaryExpressionFact newFact = simState.createBinaryExpressionFact( simState.createUnknownValue(), newBinExpr );
      return new ArithmeticOperationResult( newFact );
   }

   /**
    * True only when the current element defines a single variable of floating point type;
    * otherwise division and multiplication are not treated as inverses, because integer division
    * truncates, e.g. (7 / 2) * 2 is 6, not 7.
    */
   private boolean isAssignmentToFloatingPointType( ISimulationContext context ) {
      IPathElement pathElement = context.getCurrentElement().getPathElement();
      if( !( pathElement instanceof ISingleDefinition ) ) {
         return false;
      }

      ILValue defVar = ( (ISingleDefinition)pathElement ).getDefinedVariable();
      return defVar != null && UModelGeneralType.isFloatingPointType( defVar.getType() );
   }

   /**
    * <p>Given <code>y = a + a</code>, where <code>operand1</code> is <code>y</code> and
    * <code>operand2</code> is <code>a</code>, the result is a new fact <code>3 * a</code>.</p>
    * @return The resolved result or <code>null</code> if failed to resolve it.
    */
   private ArithmeticOperationResult processBinaryExprPlusAndPlus( ISimulationContext context,
      BinaryExpressionFact binExprFact,
      UnknownValue operand1,
      Value operand2 ) {
      SimulationState simState = context.getSimulationState();
      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      // y = a + a && x = y + a ==> x = 3 * a
      if( factFirstOperand.equals( factSecondOperand ) && factFirstOperand.equals( operand2 )
         && factLhs.equals( operand1 ) ) {
         // a + a + a is 3 * a; the result is a new TIMES fact, not a constant.
         IntegerConstant newMultiplyConst = UConstant.get( BigInteger.valueOf( 3 ), context.getLanguageDialect() );
         BinaryExpression newBinExpr = new BinaryExpression( BinaryOperator.TIMES, newMultiplyConst, factFirstOperand );
         BinaryExpressionFact newFact = simState.createBinaryExpressionFact( simState.createUnknownValue(),
            newBinExpr );
         return new ArithmeticOperationResult( newFact );
      }

      return null;
   }

   /**
    * <p>Given <code>y = c1 * a</code> (c1 is const), where <code>operand1</code> is <code>y</code>
    * and <code>operand2</code> is <code>a</code>, the result is <code>(c1 - 1) * a</code>
    * (negated if <code>bInverted</code>).</p>
    * <p>If <code>operand2</code> is <code>z = c2 * a</code> (c2 is const), the result is
    * <code>(c1 - c2) * a</code>.</p>
    * <p>A multiplier of 0 gives 0, -1 gives the negated value and 1 gives the value itself.</p>
    * @return The resolved result or <code>null</code> if failed to resolve it.
    */
   private ArithmeticOperationResult processBinaryExprTimesAndMinus( ISimulationContext context,
      BinaryExpressionFact binExprFact,
      UnknownValue operand1,
      Value operand2,
      boolean bInverted ) {
      Value factLhs = binExprFact.getLeftHandSide();
      Pair<IntegerConstant,Value> factOperands = findConstAndNonConstOperand( binExprFact.getExpression() );
      if( factOperands == null ) {
         return null;
      }

      // Example: y = 5 * a, so y - a is 4 * a, and the inverted form a - y is -4 * a.
      if( operand1.equals( factLhs ) && factOperands.getSecond().equals( operand2 ) ) {
         BigInteger newMultiplyValue = factOperands.getFirst().getValue().subtract( BigInteger.valueOf( 1 ) );
         if( bInverted ) {
            newMultiplyValue = newMultiplyValue.negate();
         }
         return createTimesArithmeticOperationResult( context, newMultiplyValue, operand2 );
      }

      if( factLhs.equals( operand1 ) && operand2 instanceof UnknownValue ) {
         // Looks for a fact z = c2 * a on operand2 that uses the same non-constant operand as y.
         for( IFact fact : context.getSimulationState().getFacts( (UnknownValue)operand2 ) ) {
            if( fact instanceof BinaryExpressionFact ) {
               BinaryExpressionFact binExprFactForOperand2 = (BinaryExpressionFact)fact;
               if( !binExprFactForOperand2.getLeftHandSide().equals( operand2 )
                  || !binExprFactForOperand2.getExpression().getOperator().equals( BinaryOperator.TIMES ) ) {
                  continue;
               }

               Pair<IntegerConstant,Value> factOperandsForOperand2 = findConstAndNonConstOperand( binExprFactForOperand2.getExpression() );
               if( factOperandsForOperand2 == null
                  || !factOperands.getSecond().equals( factOperandsForOperand2.getSecond() ) ) {
                  continue;
               }

               // y = c1 * a && z = c2 * a ==> y - z = (c1 - c2) * a
               int newMultiplyConstValue = factOperands.getFirst().getValue().intValue()
                  - factOperandsForOperand2.getFirst().getValue().intValue();
               if( bInverted ) {
                  newMultiplyConstValue = -newMultiplyConstValue;
               }
               return createTimesArithmeticOperationResult( context, BigInteger.valueOf( newMultiplyConstValue ),
                  factOperands.getSecond() );
            }
         }
      }

      return null;
   }

   /**
    * <p>Given <code>y = c1 * a</code> (c1 is const):</p>
    * <ul>
    * <li>if both <code>operand1</code> and <code>operand2</code> are <code>a</code> and c1 is 2,
    * the result is <code>y</code>;</li>
    * <li>if <code>operand1</code> is <code>y</code> and <code>operand2</code> is <code>a</code>,
    * the result is <code>(c1 + 1) * a</code>;</li>
    * <li>if <code>operand1</code> is <code>y</code> and <code>operand2</code> is
    * <code>z = c2 * a</code> (c2 is const), the result is <code>(c1 + c2) * a</code>.</li>
    * </ul>
    * <p>A multiplier of 0 gives 0, -1 gives the negated value and 1 gives the value itself.</p>
    * @return The resolved result or <code>null</code> if failed to resolve it.
    */
   private ArithmeticOperationResult processBinaryExprTimesAndPlus( ISimulationContext context,
      BinaryExpressionFact binExprFact,
      UnknownValue operand1,
      Value operand2 ) {
      Value factLhs = binExprFact.getLeftHandSide();
      Pair<IntegerConstant,Value> factOperands = findConstAndNonConstOperand( binExprFact.getExpression() );
      if( factOperands == null ) {
         return null;
      }

      IntegerConstant multiplyConst = factOperands.getFirst();
      Value multipledValue = factOperands.getSecond();

      // y = 2 * a && x = a + a ==> x = y
      if( operand1.equals( operand2 ) && operand1.equals( multipledValue ) && multiplyConst.getValue().intValue() == 2 ) {
         return new ArithmeticOperationResult( factLhs );
      }

      if( factLhs.equals( operand1 ) && multipledValue.equals( operand2 ) ) {
         // y = c1 * a && x = y + a ==> x = (c1 + 1) * a
         int newMultiplyConstValue = multiplyConst.getValue().intValue() + 1;
         return createTimesArithmeticOperationResult( context, BigInteger.valueOf( newMultiplyConstValue ), operand2 );
      }
      else if( factLhs.equals( operand1 ) && operand2 instanceof UnknownValue ) {
         for( IFact fact : context.getSimulationState().getFacts( (UnknownValue)operand2 ) ) {
            if( fact instanceof BinaryExpressionFact ) {
               BinaryExpressionFact binExprFactForOperand2 = (BinaryExpressionFact)fact;
               if( !binExprFactForOperand2.getLeftHandSide().equals( operand2 )
                  || !binExprFactForOperand2.getExpression().getOperator().equals( BinaryOperator.TIMES ) ) {
                  continue;
               }

               Pair<IntegerConstant,Value> factOperandsForOperand2 = findConstAndNonConstOperand( binExprFactForOperand2.getExpression() );
               if( factOperandsForOperand2 == null
                  || !factOperands.getSecond().equals( factOperandsForOperand2.getSecond() ) ) {
                  continue;
               }

               // y = c1 * a && z = c2 * a ==> y + z = (c1 + c2) * a
               int newMultiplyConstValue = factOperands.getFirst().getValue().intValue()
                  + factOperandsForOperand2.getFirst().getValue().intValue();
               return createTimesArithmeticOperationResult( context, BigInteger.valueOf( newMultiplyConstValue ),
                  factOperands.getSecond() );
            }
         }
      }

      return null;
   }

   /**
    * <p>Given <code>y = a + a</code>, where <code>operand1</code> is <code>a</code> and
    * <code>operand2</code> is the constant 2, the result is <code>y</code>.</p>
    * @return The resolved result or <code>null</code> if failed to resolve it.
    */
   private ArithmeticOperationResult processBinaryExprPlusAndTimes( ISimulationContext context,
      BinaryExpressionFact binExprFact,
      UnknownValue operand1,
      Value operand2 ) {
      // Needs one operand to be an integer constant; because operand1 is an unknown, the constant
      // must be operand2.
      Pair<IntegerConstant,Value> constAndNonConstOperands = findConstAndNonConstOperand( operand1, operand2 );
      if( constAndNonConstOperands == null ) {
         return null;
      }

      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();
      IntegerConstant multiplyConst = constAndNonConstOperands.getFirst();
      Value multipledValue = constAndNonConstOperands.getSecond();

      // y = a + a && x = a * 2 ==> x = y
      if( factFirstOperand.equals( factSecondOperand ) && factFirstOperand.equals( multipledValue )
         && multiplyConst.getValue().intValue() == 2 ) {
         return new ArithmeticOperationResult( factLhs );
      }

      return null;
   }

   /**
    * <p>Given <code>y = a + b</code>, where <code>operand1</code> is <code>y</code>:
    * if <code>operand2</code> is <code>a</code> the result is <code>b</code>,
    * if <code>operand2</code> is <code>b</code> the result is <code>a</code>.
    * The result is negated if <code>bInverted</code>.</p>
    * @return The resolved result or <code>null</code> if failed to resolve it.
    */
   private ArithmeticOperationResult processBinaryExprPlusAndMinus( ISimulationContext context,
      BinaryExpressionFact binExprFact,
      UnknownValue operand1,
      Value operand2,
      boolean bInverted ) {
      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();
      Value result = null;
      // When a equals b, both checks match and the second assignment wins; the value is the same
      // either way.
      if( factLhs.equals( operand1 ) ) {
         // y = a + b && x = y - a ==> x = b
         if( factFirstOperand.equals( operand2 ) ) {
            result = factSecondOperand;
         }
         // y = a + b && x = y - b ==> x = a
         if( factSecondOperand.equals( operand2 ) ) {
            result = factFirstOperand;
         }
      }

      if( result != null ) {
         // The inverted form a - y equals -b, so the result is negated.
         return bInverted ? negate( context, result ) : new ArithmeticOperationResult( result );
      }

      return null;
   }

   /**
    * <p>Only for assignments to a floating point type.</p>
    * <p>Given <code>y = a / b</code>, where one operand is <code>y</code> and the other is
    * <code>b</code>, the result of <code>y * b</code> is <code>a</code>.</p>
    * @return The resolved result or <code>null</code> if failed to resolve it.
    */
   private ArithmeticOperationResult processBinaryExprDivideAndTimes( ISimulationContext context,
      BinaryExpressionFact binExprFact,
      UnknownValue operand1,
      Value operand2 ) {
      if( !isAssignmentToFloatingPointType( context ) ) {
         return null;
      }

      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      // TIMES is commutative, so y * b and b * y are both accepted here.
      if( ( operand1.equals( factLhs ) && factSecondOperand.equals( operand2 ) )
         || ( operand2.equals( factLhs ) && factSecondOperand.equals( operand1 ) ) ) {
         return new ArithmeticOperationResult( factFirstOperand );
      }

      return null;
   }

   /**
    * <p>Only for assignments to a floating point type.</p>
    * <p>Given <code>y = a * b</code>, where <code>operand1</code> is <code>y</code>:
    * <code>y / a</code> gives <code>b</code> and <code>y / b</code> gives <code>a</code>.</p>
    * @return The resolved result or <code>null</code> if failed to resolve it.
    */
   private ArithmeticOperationResult processBinaryExprTimesAndDivide( ISimulationContext context,
      BinaryExpressionFact binExprFact,
      UnknownValue operand1,
      Value operand2 ) {
      if( !isAssignmentToFloatingPointType( context ) ) {
         return null;
      }

      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      if( factLhs.equals( operand1 ) && factFirstOperand.equals( operand2 ) ) {
         return new ArithmeticOperationResult( factSecondOperand );
      }
      else if( factLhs.equals( operand1 ) && factSecondOperand.equals( operand2 ) ) {
         return new ArithmeticOperationResult( factFirstOperand );
      }

      return null;
   }

   /**
    * <p>Given <code>y = a - b</code>, where <code>operand1</code> is <code>y</code> and
    * <code>operand2</code> is <code>a</code>: <code>a - y</code> (<code>bInverted</code>)
    * gives <code>b</code>, <code>y - a</code> gives <code>-b</code>.</p>
    * @return The resolved result or <code>null</code> if failed to resolve it.
    */
   private ArithmeticOperationResult processBinaryExprMinusAndMinus( ISimulationContext context,
      BinaryExpressionFact binExprFact,
      UnknownValue operand1,
      Value operand2,
      boolean bInverted ) {
      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      // y = a - b && x = a - y ==> 
      // b
      if( factLhs.equals( operand1 ) && factFirstOperand.equals( operand2 ) ) {
         // y - a equals -b, and a - y equals b.
         return bInverted ? new ArithmeticOperationResult( factSecondOperand ) : negate( context, factSecondOperand );
      }

      return null;
   }

   /**
    * Given y = a - b with operand1 y, y + b gives a. Only the order y + b is checked, so b + y
    * only matches when it reaches here as operand1 y.
    */
   private ArithmeticOperationResult processBinaryExprMinusAndPlus( ISimulationContext context,
      BinaryExpressionFact binExprFact,
      UnknownValue operand1,
      Value operand2 ) {
      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      // y = a - b && x = y + b ==> 
      // a
      if( factLhs.equals( operand1 ) && factSecondOperand.equals( operand2 ) ) {
         return new ArithmeticOperationResult( factFirstOperand );
      }

      return null;
   }

   /**
    * <p>Given <code>y = -a</code>, where one operand is <code>y</code> and the other is
    * <code>a</code>, the result of <code>y + a</code> is <code>0</code>.</p>
    * @return The resolved result or <code>null</code> if failed to resolve it.
    */
   private ArithmeticOperationResult processUnaryExprMinusAndPlus( ISimulationContext context,
      UnaryExpressionFact unExprFact,
      UnknownValue operand1,
      Value operand2 ) {
      Value factLhs = unExprFact.getLeftHandSide();
      Value unaryOperand = unExprFact.getOperand();

      // && binds tighter than ||, so this is true when either operand is y and the other is a.
      if( factLhs.equals( operand1 ) && operand2.equals( unaryOperand ) || factLhs.equals( operand2 )
         && operand1.equals( unaryOperand ) ) {
         IntegerConstant zero = UConstant.getZero( context.getLanguageDialect() );
         return new ArithmeticOperationResult( zero );
      }
      return null;
   }
}
