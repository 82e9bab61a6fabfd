package com.ellelia.xtest.flowanalysis.precondition.condition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides precondition to avoid divide by zero: the right operand of a division or remainder
 * operation must not be equal to zero. For example for the definition below the condition
 * <code>x != 0</code> is created.
 * <pre>
 * int y = a % x;
 * </pre>
 */
public class NotEqualZeroConditionCreator extends BaseConditionsCreator {

	private IPreconditionSettings _settings;

	public NotEqualZeroConditionCreator(IPreconditionSettings settings) {
		_settings = settings;
	}

	/**
	 * The right operand is found again during creation, so both methods stay in agreement.
	 */
	public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement) {
		return getValueThatCannotBeZero(pointerToElement) != null;
	}

	protected List<Condition> createConditionsForPointerToElement(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack dataPack) throws PreconditionException {
		IPathElement element = pointerToElement.getPathElement();
		ILValue value = getValueThatCannotBeZero(pointerToElement);
		if (value == null)
			return Collections.emptyList();

		Argument first = UArgumentCreator.createArgument(value, dataPack, _settings);
		// The zero is an int constant whatever the divisor's type.
		Argument second = UArgumentCreator.createZeroIntConstArgument(_settings);
		Condition condition = new Condition(first, second, ConditionOperatorFactory.NOT_EQUAL, element.getCfgElement().getSourceLocation());
		List<Condition> conditions = new ArrayList<Condition>();
		conditions.add(condition);
		return conditions;
	}

	/**
	 * Returns value that cannot be equals to zero or <code>null</code> when such value does not exist.
	 * @param pointerToElement element for what will be checked existing similar condition
	 * @return value that cannot be zero or <code>null</code> when element is not the element that should be checked
	 */
	private ILValue getValueThatCannotBeZero(IFlowPathElementPointer pointerToElement) {
		// Only single definitions are examined, so a division nested inside a larger expression or
		// a condition is not seen.
		IPathElement element = pointerToElement.getPathElement();
		if (!(element instanceof ISingleDefinition))
			return null;
		ISingleDefinition singleDefinition = (ISingleDefinition) element;
		IExpression expression = singleDefinition.getDefiningExpression();
		if (!(expression instanceof BinaryOperatorExpression))
			return null;
		BinaryOperatorExpression binaryOperatorExpression = (BinaryOperatorExpression) expression;

		if (isDangerousOperator(binaryOperatorExpression.getBinaryOperator())) {
			// Index 1 is the divisor; for a = b / c it is c. A constant divisor is not an lvalue
			// and yields no condition.
			ISimpleExpression value = binaryOperatorExpression.getValues()[1];
			return (value instanceof ILValue) ? (ILValue) value : null;
		}
		return null;
	}

	/**
	 * Returns true when given binary operator may produce divide by zero.
	 * @param binaryOperator operator to check
	 * @return true if operator may produce divide by zero
	 */
	private boolean isDangerousOperator(BinaryOperator binaryOperator) {
		// Matches both the divide and the remainder operators.
		return UOperator.isAnyOf(binaryOperator, UOperator.DIVIDE_REMAINDER);
	}

}
