package com.ellelia.xtest.flowanalysis.graph;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Vertex value of a constant (usually a numeric constant).
 */
public final class ConstantVertexValue extends InequalitiesGraphVertexValue {

  /**
   * Equality and hash come from this value's equality key, through the base class.
   */
  private final Value _constant;

  public ConstantVertexValue( Value constant ) {
    _constant = constant;
  }

  @Override
  public Value getValue() {
    return _constant;
  }
}
