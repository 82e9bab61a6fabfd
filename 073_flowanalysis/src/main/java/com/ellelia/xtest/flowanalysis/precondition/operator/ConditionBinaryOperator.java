/*
 * Wraps a BinaryOperator as a condition operator, using the operator's presentation id as its
 * text. A global pretty-print setting decides whether that text is padded with spaces.
 */
package com.ellelia.xtest.flowanalysis.precondition.operator;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

/**
 * Less, Greater etc.
 *
 */
public class ConditionBinaryOperator extends ConditionOperator {

	public ConditionBinaryOperator(BinaryOperator op) {
		super(op.getPresentationId());
		_binaryOperator = op;
	}
	
	@Override
	public ConditionOperator invert() {
		if (UOperator.isComparasionOperator(_binaryOperator)) {
			Operator invertedOperator = _binaryOperator.negate();
			if (invertedOperator instanceof BinaryOperator) {
				return ConditionOperatorFactory.getInstance().getOperator((BinaryOperator) invertedOperator);
			}
		}
		
		return null;
	}
	
	public BinaryOperator getBinaryOperator() {
		return this._binaryOperator;
	}

	@Override
	protected boolean shouldAppendSpaceToPresentation() {
		return FAGlobalProperties.INSTANCE.shouldUtaPrettyPrintConditions();
	}
	
	private BinaryOperator _binaryOperator;

}
