package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Supports replacement of left hand / operand values in defined equality
 * depending on the operator equality or inequality
 */
public final class EqualityFactValueReplacer extends BinaryExpressionFactValueReplacer {

	private final boolean _equals;
	
	public EqualityFactValueReplacer( Modifications replacements, BinaryExpressionFact fact, ISimulationContext context ){
		super( replacements, fact, context );
		// True for an equality fact, false for an inequality; it decides which boolean value of
		// the left hand side means the operands match.
		_equals = UOperator.isAnyOf( fact.getExpression().getOperator(), UOperator.EQUAL );
	}

	@Override
	protected final void replaceOperandValue( boolean bFirst, Value newValue ) {
		if ( !bFirst ) {
			// After the swap the replaced operand sits in first position, so one routine handles
			// both sides.
			getFact().getExpression().swap();
		}
		replaceFirstOperand( newValue );
	}

	/**
	 * strategy for replacement of left hand side of equality:
	 * if new value is the UnknownValue:
	 * 	- if new value equals one of the operands, the other operand is related to the new lhs value.
	 *  - otherwise - change lhs (setLeftHandSide) 
	 * otherwise (new value is known):
	 *  - if the new value makes the equality hold then link operand to opposite value
	 *  - otherwise a boolean opposite operand is negated and linked to operand,
	 *    for any other opposite operand a not-equality is asserted.
	 */
	@Override
	protected final void replaceLeftHandSide( Value newValue ) {
		BinaryExpressionFact binaryExpressionFact = getFact();
		BinaryExpression binaryExpression = binaryExpressionFact.getExpression();
		BinaryExpression.OperandsPair operandsPair = BinaryExpression.getOperandsPair( binaryExpression );
		UnknownValue unknownValueOperand = operandsPair.getUnknownValueOperand();
		Value oppositeOperand = operandsPair.getOppositeOperand();
		if ( newValue instanceof UnknownValue ) {
			if ( oppositeOperand.equals( newValue ) ) {
				replaceLhsByOperand( (UnknownValue)newValue, unknownValueOperand );
			} else if ( unknownValueOperand.equals( newValue ) && oppositeOperand instanceof UnknownValue ) {
				replaceLhsByOperand( (UnknownValue)newValue, (UnknownValue) oppositeOperand );
			} else {
				binaryExpressionFact.setLeftHandSide( newValue );
			}
		} else if( areEqual( (PrimitiveConstant) newValue ) ) {
			addReplacement( unknownValueOperand, oppositeOperand );
		} else {
			// A boolean constant has only one other value, so the mismatch is expressed as a
			// replacement by its negation rather than as a not-equality.
			if( oppositeOperand instanceof BooleanConstant ) {
				addReplacement( unknownValueOperand, ((BooleanConstant) oppositeOperand).negate());
			} else {
				getSimulationState().assertNotEquality( getContext(), unknownValueOperand, oppositeOperand, _replacements );
			}
			// The relation is now carried by the replacement or the asserted not-equality, so this
			// fact is dropped.
			setShouldBeRemoved();
		}
	}
	
	private boolean areEqual( PrimitiveConstant lhsConstant ) {
		return areEqual( lhsConstant.isTrue() );
	}

	private boolean areEqual( boolean bLeftHandSide ) {
		// For example, with an inequality (_equals false), a false left hand side means the
		// operands are equal.
		return ( bLeftHandSide == _equals );
	}

	private void replaceLhsByOperand( UnknownValue newValue, UnknownValue anotherOperand ) {
		IModelGeneralType lhsType = getFact().getLhsType(); // type of possible primitive constant
		// For a boolean left hand side the operand can be bound directly to the constant that
		// makes the relation hold; other types instead get a not-equality plus a special equality
		// fact that replaces this one.
		if ( UModelGeneralType .isBoolean( lhsType ) ) {
			addReplacement( anotherOperand, UConstant.getLogicalConstant( lhsType, _equals ) );
		} else {
			getSimulationState().assertNotEquality(
							getContext(), anotherOperand,
							UConstant.getLogicalConstant( lhsType, ! _equals ),
							_replacements );
			getSimulationState().createSpecialEqualityFact( newValue, _equals, anotherOperand, lhsType );
			setShouldBeRemoved();
		}
	}
	
	private void replaceFirstOperand(Value newValue) {
		BinaryExpressionFact binaryExpressionFact = getFact();
		BinaryExpression binaryExpression = binaryExpressionFact.getExpression();
		Value secondOperand = binaryExpression.getSecondOperand();
		UnknownValue leftHandSideValue = (UnknownValue) binaryExpressionFact.getLeftHandSide();
		// Same unknown as the result: the fact now relates the result to itself and is handled
		// like a left hand side replacement.
		if (USimulationState.isUnknown( getSimulationState(), newValue, true )) {
			if (newValue.equals(leftHandSideValue) && secondOperand instanceof UnknownValue) {
				replaceLhsByOperand((UnknownValue) newValue, (UnknownValue) secondOperand);
				return;
			} else if (newValue.equals(secondOperand)) {
				// Same unknown as the second operand: the operands are always equal, so the result
				// is fixed to the constant for a match.
				addReplacement(leftHandSideValue, getLhsValue(true));
			} else {
				binaryExpression.setFirstOperand((UnknownValue) newValue);
			}
		} else {
			if ((secondOperand instanceof UnknownValue)) {
				// Known values are kept in second position, so the unknown second operand moves
				// first before the known one is stored.
				binaryExpression.swap();
				binaryExpression.setSecondOperand( newValue );
			} else { // both operands are known
				// Both operands known: the result is computed from them and the fact is removed by
				// addReplacement.
				boolean bEqual = newValue.equalValue( secondOperand );
				addReplacement( leftHandSideValue, getLhsValue( bEqual ) );
			}
		}
	}
	
	private Constant getLhsValue( boolean bEqual) {
		return UConstant.getLogicalConstant( getFact().getLhsType(), areEqual( bEqual ) );
	}
	
}
