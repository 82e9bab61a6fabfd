/*
 * Names an expression's operator and says whether operand order is irrelevant to equality.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;

public interface IFunction {

  Operator getOperator();

  boolean isCommutative();

}
