package com.ellelia.xtest.flowanalysis.graph;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Vertex value of an unknown value.
 */
public final class UnknownValueVertexValue extends InequalitiesGraphVertexValue {

  private final UnknownValue _value;

  public UnknownValueVertexValue( UnknownValue value ) {
    _value = value;
  }

  /**
   * Typed accessor for callers that need the unknown value itself; getValue returns the same
   * object.
   */
  public UnknownValue getUnknownValue() {
    return _value;
  }

  @Override
  public Value getValue() {
    return _value;
  }
}
