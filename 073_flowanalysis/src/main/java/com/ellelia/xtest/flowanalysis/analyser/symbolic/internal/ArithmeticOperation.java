package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;

/**
 * Describes an aggregation step that is computed with an appropriate unary or binary operator
 * (see {@link #getOperator()}).
 */
public abstract class ArithmeticOperation implements IRegionOperation {

  /**
   * Each operation keeps the operator it was created with.
   */
  private final Operator _operator;

  protected ArithmeticOperation(Operator operator) {
    _operator = operator;
  }

  /**
   * @return the operator used in the operation.
   */
  public Operator getOperator() {
    return _operator;
  }
}
