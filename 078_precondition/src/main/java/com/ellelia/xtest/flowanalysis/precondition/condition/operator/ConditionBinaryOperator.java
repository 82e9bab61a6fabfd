/*
 * Wraps an expression-level binary operator for use in conditions, labelled with the operator's
 * presentation id. Unlike other condition operators, it pads its label with spaces only when
 * pretty printing is enabled.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.operator;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

public class ConditionBinaryOperator extends ConditionOperator {

  private BinaryOperator _binaryOperator;

  public ConditionBinaryOperator(BinaryOperator binaryOperator) {
    super(binaryOperator.getPresentationId());
    _binaryOperator = binaryOperator;
  }

  @Override
  public ConditionOperator invert() {
    if (UOperator.isComparasionOperator(_binaryOperator)) {
      Operator negated = _binaryOperator.negate();
      if (negated instanceof BinaryOperator) {
        return ConditionOperatorFactory.getInstance().getOperator((BinaryOperator) negated);
      }
    }
    return null;
  }

  public BinaryOperator getBinaryOperator() {
    return _binaryOperator;
  }

  @Override
  protected boolean shouldAppendSpaceToPresentation() {
    return FAGlobalProperties.INSTANCE.shouldUtaPrettyPrintConditions();
  }
}
