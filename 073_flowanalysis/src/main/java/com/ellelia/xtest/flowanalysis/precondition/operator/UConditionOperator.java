/*
 * Static tests that recognize condition operators wrapping particular binary operators. Each test
 * returns false for any operator that is not a ConditionBinaryOperator, including the throw and
 * instanceof ones, and for null, because instanceof fails on null. Otherwise it compares the
 * wrapped BinaryOperator with equals, so it does not depend on the factory's cached instances.
 */
package com.ellelia.xtest.flowanalysis.precondition.operator;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;

public class UConditionOperator {

	public static boolean isConditionBinaryOperatorEqual(ConditionOperator operator) {
		return operator instanceof ConditionBinaryOperator && ((ConditionBinaryOperator) operator).getBinaryOperator().equals(BinaryOperator.EQUAL);
	}

	public static boolean isConditionBinaryOperatorNotEqual(ConditionOperator operator) {
		return operator instanceof ConditionBinaryOperator && ((ConditionBinaryOperator) operator).getBinaryOperator().equals(BinaryOperator.NOT_EQUAL);
	}

	public static boolean isConditionBinaryOperatorMinus(ConditionOperator operator) {
		return operator instanceof ConditionBinaryOperator && ((ConditionBinaryOperator) operator).getBinaryOperator().equals(BinaryOperator.MINUS);
	}

	public static boolean isConditionBinaryOperatorPlus(ConditionOperator operator) {
		return operator instanceof ConditionBinaryOperator && ((ConditionBinaryOperator) operator).getBinaryOperator().equals(BinaryOperator.PLUS);
	}

	/**
	 * Delegates to UOperator.isComparasionOperator, the same test ConditionBinaryOperator.invert
	 * uses to decide whether inversion is possible.
	 */
	public static boolean isComparisonOperator(ConditionOperator operator) {
		return operator instanceof ConditionBinaryOperator && UOperator.isComparasionOperator(((ConditionBinaryOperator) operator).getBinaryOperator());
	}
}
