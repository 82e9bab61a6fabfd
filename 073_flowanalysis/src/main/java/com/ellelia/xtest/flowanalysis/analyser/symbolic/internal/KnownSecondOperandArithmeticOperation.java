/*
 * Arithmetic region operation whose second operand is a constant, kept beside the operator passed
 * to the base class and dispatched to the visitor's known-second-operand overload.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;

public class KnownSecondOperandArithmeticOperation extends ArithmeticOperation {

  private final Constant _secondOperand;

  public KnownSecondOperandArithmeticOperation(final Operator operator, final Constant secondOperand) {
    super(operator);
    _secondOperand = secondOperand;
  }

  @Override
  public void accept(IRegionOperationVisitor visitor) {
    visitor.visit(this);
  }

  public Constant getSecondOperand() {
    return _secondOperand;
  }
}
