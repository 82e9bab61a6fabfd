package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * A cast fact records that the left hand side is the operand converted from the source type to the
 * target type; the target type is stored as the type operand of the parent fact.
 */
abstract public class CastExpressionFact extends TypeExpressionFact {
	
	private IModelGeneralType _sourceType=null;
	
	protected UnknownValue _operand = null;

	/**
	 * @param leftHandSide - assigned value (the result of the cast expression)
	 * @param operand - an operand in a cast expression
	 * @param sourceType - a type of operand
	 * @param targetType - a type of result value of the cast expression
	 */
	protected CastExpressionFact ( UnknownValue leftHandSide, UnknownValue operand, IModelGeneralType sourceType, IModelGeneralType targetType ) {
		super( leftHandSide, targetType );
		_sourceType = sourceType;
		_operand = operand;
	}
	
	final public IModelGeneralType getSourceType() {
		return _sourceType;
	}

	final public IModelGeneralType getTargetType() {
		return getTypeOperand();
	}
	
	final public UnknownValue getOperand () {
		return _operand;
	}

	@Override
	public Operator getOperator() {
		return Operator.CAST;
	}

	@Override
	public boolean rightHandEquals(AbstractDependency other) {
		if ( ! (other instanceof CastExpressionFact) )
			return false;
		
		CastExpressionFact otherCEF = (CastExpressionFact) other;
		
		// Only the target type and operand are compared; the source type is not, so two casts of
		// the same operand to the same type match even if their recorded source types differ.
		return getTypeOperand().equals( otherCEF.getTypeOperand() ) && _operand.equals(otherCEF._operand);
	}
	
}
