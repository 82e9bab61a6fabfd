/*
 * Matches a simple assignment whose right side is a string concatenation, and records the assigned
 * variable with the set-state controller. Three checks run in turn: assignment, then binary
 * operator expression, then concatenation operator. Any check that fails returns false without
 * recording anything.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;

public class VariableDefinedByBinaryOperatorExpressionInitialization
    extends InitializationRuleFragment {

  public VariableDefinedByBinaryOperatorExpressionInitialization(
    String sDescription,
    SetStateController setStateController) {
    super(sDescription, setStateController);
  }

  @Override
  public boolean match(Object object, FlowPath path) {
    Object object_unwrapped = RulesUtil.getElement(object);
    if (!(object_unwrapped instanceof ISimpleAssignment)) {
      return false;
    }
    ISimpleAssignment assignment = (ISimpleAssignment)object_unwrapped;
    IExpression definingExpression = assignment.getDefiningExpression();
    if (!(definingExpression instanceof BinaryOperatorExpression)) {
      return false;
    }
    BinaryOperatorExpression binaryOperatorExpression = (BinaryOperatorExpression)definingExpression;
    // A binary expression with any other operator is rejected here, even though its shape matched.
    if (!UOperator.isStringConcatenationOperator(binaryOperatorExpression.getOperator())) {
      return false;
    }
    // The defined variable is recorded rather than the concatenation expression that produced it.
    _setStateController.addMatchedObject(assignment.getDefinedVariable());
    return true;
  }
}
