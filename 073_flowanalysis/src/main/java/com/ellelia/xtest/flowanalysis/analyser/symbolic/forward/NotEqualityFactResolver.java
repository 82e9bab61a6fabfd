package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.PrimitiveCastExpressionFact;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.HashSet;
import java.util.Set;

/**
 * A helper class used to resolve {@link IFact}s stored in the simulation state.
 * It tries to find {@link IFact} in which value v1 is represented as v2 +/- constant and if v2 is  known 
 * then uses this information to check if v1 != <code>expectedNegativeValue</code>  
 */
public class NotEqualityFactResolver {
	
	/**
	 * Tries to find a {@link IFact} in which value v1 is represented as v2 +/- constant and if v2 is 
	 * known then uses this information to check if v1 != <code>expectedNegativeValue</code>
	 * @param simulationState current simulation state 
	 * @param unknownValue the value we want to analyze
	 * @param expectedNegativeValue constant value that <code>unknownValue</code> is not equal to 
	 * @return true if <code>unknownValue</code> != <code>expectedNegativeValue</code> 
	 */
	public static boolean resolve(SimulationState simulationState, UnknownValue unknownValue, NumericConstant expectedNegativeValue) {
		// The visited set starts empty per query so each top-level call explores the fact graph
		// afresh.
		return resolve(simulationState, unknownValue, expectedNegativeValue, new HashSet<UnknownValue>());
	}
	
	private static boolean resolve(SimulationState simulationState, UnknownValue unknownValue, NumericConstant expectedNegativeValue, Set<UnknownValue> alreadyDoneValues) {
		if(USimulationState.containsNotEqualAssertion(simulationState, unknownValue, expectedNegativeValue)) {
			return true;
		} else {
			// Marking before following facts stops cycles such as v1 = v2 + 1 and v2 = v1 - 1 from
			// recursing forever.
			alreadyDoneValues.add(unknownValue);
			
			for(IFact fact : simulationState.getFacts(unknownValue)) {
				if(fact instanceof BinaryExpressionFact) {
					BinaryExpressionFact binaryExpressionFact = (BinaryExpressionFact) fact;
					
					BinaryOperator operator = binaryExpressionFact.getExpression().getOperator();
					// Only +, -, * and floating-point / are followed; integer division truncates,
					// so v1 = v2 / 2 with v1 != 3 says nothing exact about v2.
					if((operator == BinaryOperator.PLUS || operator == BinaryOperator.MINUS || operator == BinaryOperator.TIMES || operator == BinaryOperator.DIVIDE) && (operator != BinaryOperator.DIVIDE || UModelGeneralType.isFloatingPointType(binaryExpressionFact.getLhsType()))) {
						// Rewrites the fact so unknownValue is the first operand, leaving the
						// other value on the left-hand side.
						binaryExpressionFact = transform(binaryExpressionFact, unknownValue);
						
						Value leftHandSide = binaryExpressionFact.getLeftHandSide();
						if(!alreadyDoneValues.contains(leftHandSide)) {
							operator = binaryExpressionFact.getExpression().getOperator();
							Value secondOperand = binaryExpressionFact.getExpression().getSecondOperand();
							
							// With unknownValue = lhs op c, unknownValue != k follows from lhs !=
							// k inverse-op c; for example v1 = v2 - 1 and v1 != 5 becomes v2 - 1
							// != 5, so v2 != 6.
							if(leftHandSide instanceof UnknownValue && secondOperand instanceof NumericConstant) {
								NumericConstant newExpectedValue = null;
								if(operator == BinaryOperator.PLUS) {
									newExpectedValue = expectedNegativeValue.add((NumericConstant) secondOperand);
								} else if(operator == BinaryOperator.MINUS) {
									newExpectedValue = expectedNegativeValue.subtract((NumericConstant) secondOperand);
								} else if(operator == BinaryOperator.TIMES) {
									newExpectedValue = expectedNegativeValue.multiply((NumericConstant) secondOperand);
								} else {
									//operator == BinaryOperator.DIVIDE
									newExpectedValue = expectedNegativeValue.divide((NumericConstant) secondOperand);
								}
								
								// The shared visited set carries through recursion so no value is
								// re-entered along any chain.
								if(resolve(simulationState, (UnknownValue) leftHandSide, newExpectedValue, alreadyDoneValues)) {
									return true;
								}
							} else if(expectedNegativeValue.getNumber().doubleValue() == 0 && operator == BinaryOperator.PLUS) {
								/*
								 * When checking against 0 with operator PLUS the fact reads
								 * lhs = value + operand, so value != 0 holds when lhs and
								 * operand cannot be equal.
								 */
								if(!canBeEqual(simulationState, leftHandSide, secondOperand)) {
									return true;
								}
							}
						}
					}
				} else if(fact instanceof PrimitiveCastExpressionFact) {
					PrimitiveCastExpressionFact primitiveCastExpressionFact = (PrimitiveCastExpressionFact) fact;
					// Only casts whose result is unknownValue are followed, so the query moves
					// from the cast result back to its operand.
					if(unknownValue.equals(primitiveCastExpressionFact.getLeftHandSide())) {
						if(!alreadyDoneValues.contains(primitiveCastExpressionFact.getOperand())) {
							IModelGeneralType targetType = primitiveCastExpressionFact.getTargetType();
							IModelGeneralType sourceType = primitiveCastExpressionFact.getSourceType();
							//process primitive fact if current expectedVal could not be cast to other value
							if(!UModelGeneralType.isFloatingPointType(sourceType) && !UModelGeneralType.isFloatingPointType(targetType) 
									&& (targetType.getSize() > sourceType.getSize() 
											|| (targetType.getSize() == sourceType.getSize() 
													&& UModelGeneralType.isUnsigned(sourceType) != UModelGeneralType.isUnsigned(targetType)))) { 
								// A widening or same-size sign-changing integer cast cannot map two
								// different operands to the same result, so the operand is queried
								// against the constant cast back to the source type (for example
								// (unsigned char)x != 255 becomes x != -1 for a signed char x).
								if(resolve(simulationState, primitiveCastExpressionFact.getOperand(), (NumericConstant)expectedNegativeValue.cast(sourceType), alreadyDoneValues)) {
									return true;
								}
							}
						}
					}
				}
			}
			
			// False means "not proven", not that the values can be equal.
			return false;
		}
	}

	/**
	 * Returns true whenever no proof of difference is found, so an unknown relation counts as
	 * possibly equal.
	 */
	private static boolean canBeEqual(SimulationState simulationState, Value leftHandSide, Value secondOperand) {
		// Values cannot be equal if a not-equal assertion or a strict inequality between them is known
		if(USimulationState.containsNotEqualAssertion(simulationState, leftHandSide, secondOperand)) {
			return false;
		}
		// A null result means the graph cannot decide; only a definite true proves strict order.
		Boolean inequalityGraphCheck = simulationState.getInequalitiesGraph().checkInequality(InequalityOperator.LESS_THAN, leftHandSide, secondOperand);
		if(inequalityGraphCheck != null && inequalityGraphCheck) {
			return false;
		} 
		inequalityGraphCheck = simulationState.getInequalitiesGraph().checkInequality(InequalityOperator.GREATER_THAN, leftHandSide, secondOperand);
		if(inequalityGraphCheck != null && inequalityGraphCheck) {
			return false;
		}
		return true;
	}

	/**
	 * Transforms given {@link BinaryExpressionFact} such that firstOperand of the inner
	 * {@link BinaryExpression} is <code>newFirsOperand</code> (if is not already).
	 * 
	 * @param fact the fact to transform
	 * @param newFirsOperand the value to transform the {@link BinaryExpression} for                                                                                                                                   
	 * @return transformed fact
	 */
	public static BinaryExpressionFact transform(BinaryExpressionFact fact,
			Value newFirsOperand) {
		BinaryExpressionFact result = null;
		
		Value firstOperand = fact.getExpression().getFirstOperand();
		// Facts already led by the requested operand come back unchanged, as the same instance.
		if(!firstOperand.equals(newFirsOperand)) {
			Value leftHandSide = fact.getLeftHandSide();
			BinaryOperator operator = fact.getExpression().getOperator();
			Value secondOperand = fact.getExpression().getSecondOperand();
			
			if(operator == BinaryOperator.PLUS) {
				// Solving lhs = a + b for the unknown side: when the new first operand is the lhs,
				// the unknown operand becomes the fact's left-hand side, for example 5 = x + 2
				// gives x = 5 - 2.
				if(leftHandSide.equals(newFirsOperand)) {
					if(firstOperand instanceof UnknownValue) {
						result = new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.MINUS, leftHandSide, secondOperand));   
					} else {
						result = new BinaryExpressionFact(secondOperand, BinaryExpression.create(BinaryOperator.MINUS, leftHandSide, firstOperand));
					}
				} else {
					// Otherwise the operands are swapped, using commutativity of addition, so the
					// requested value leads.
					result = new BinaryExpressionFact(leftHandSide, BinaryExpression.create(BinaryOperator.PLUS, secondOperand, firstOperand));
				}
			} else if(operator == BinaryOperator.MINUS) {
				//In case if we have: val2 - val1
				if(leftHandSide.equals(newFirsOperand)) {
					// lhs = a - b is rewritten as a = lhs + b or a = b + lhs; the requested value
					// is then not always the first operand.
					result = new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.PLUS, leftHandSide, secondOperand));
				} else {
					result = new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.PLUS, secondOperand, leftHandSide));
				}
			} else if(operator == BinaryOperator.TIMES) {
				if(leftHandSide.equals(newFirsOperand)) {
					if(firstOperand instanceof UnknownValue) {
						// Solving a product by division is exact only for floating point; resolve
						// admits TIMES facts for any type.
						result = new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.DIVIDE, leftHandSide, secondOperand));
					} else {
						result = new BinaryExpressionFact(secondOperand, BinaryExpression.create(BinaryOperator.DIVIDE, leftHandSide, firstOperand));
					}
				} else {
					// Multiplication is commutative, so swapping operands keeps the fact
					// equivalent.
					result = new BinaryExpressionFact(leftHandSide, BinaryExpression.create(BinaryOperator.TIMES, secondOperand, firstOperand));
				}
				
			//case when operator is DIVIDE
			} else {
				if(leftHandSide.equals(newFirsOperand)) {
					// lhs = a / b is rewritten as a = lhs * b, the inverse of division.
					result = new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.TIMES, leftHandSide, secondOperand));
				} else {
					result = new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.TIMES, secondOperand, leftHandSide));
				}
			}			
		} else {
			result = fact;
		}
		
		return result;
	}
}
