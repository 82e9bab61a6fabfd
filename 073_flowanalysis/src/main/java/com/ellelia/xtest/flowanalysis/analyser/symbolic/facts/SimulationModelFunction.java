/*
 * Wraps a SimulationModelDescriptor so it can serve as a function. The operator comes from the
 * descriptor. Equality and hash code are those of the descriptor, so two wrappers of equal
 * descriptors match as map or set keys. It never reports itself as commutative.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;

/**
 * Function based on simulation model descriptor.
 *
 */
public final class SimulationModelFunction implements IFunction {

  private final SimulationModelDescriptor _descriptor;

  public SimulationModelFunction( SimulationModelDescriptor descriptor ) {
    _descriptor = descriptor;
  }

  public SimulationModelDescriptor getDescriptor() {
    return _descriptor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Operator getOperator() {
    return _descriptor.getOperator();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ) {
    // Only a SimulationModelFunction can be equal to it; null and other classes give false.
    if( obj != null && getClass().equals( obj.getClass() ) ) {
      SimulationModelFunction sm = (SimulationModelFunction)obj;
      return _descriptor.equals( sm._descriptor );
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return _descriptor.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCommutative() {
    // Operand order is always treated as significant.
    return false;
  }

}
