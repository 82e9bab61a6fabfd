package com.ellelia.xtest.flowanalysis.graph;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Value held by a vertex of the {@link InequalitiesGraph}.
 */
public abstract class InequalitiesGraphVertexValue {

  /**
   * @return the simulation value of the vertex
   */
  public abstract Value getValue();

  /**
   * Creates the vertex value for an unknown value or a numeric constant.
   */
  public static InequalitiesGraphVertexValue create( Value value ) {
    // Any value that is not an UnknownValue is wrapped as a constant; no check here that it is
    // numeric.
    if( value instanceof com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue ) {
      return new UnknownValueVertexValue( (com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue)value );
    }
    return new ConstantVertexValue( value );
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    // The class check keeps an unknown value and a constant apart even when their equality keys
    // match. hashCode uses only the key, which stays consistent with this.
    if( obj == null || obj.getClass() != getClass() ) {
      return false;
    }
    return getValue().getValueEqualityKey().equals( ((InequalitiesGraphVertexValue)obj).getValue().getValueEqualityKey() );
  }

  @Override
  public int hashCode() {
    return getValue().getValueEqualityKey().hashCode();
  }

  @Override
  public String toString() {
    return String.valueOf( getValue() );
  }
}
