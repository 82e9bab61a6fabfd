package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Region holding one value of a scalar (primitive, pointer or reference) type.
 */
public class ScalarRegion extends Region {

  private final IModelGeneralType _type;

  public ScalarRegion( IModelGeneralType type ) {
    _type = type;
  }

  public final IModelGeneralType getType() {
    return _type;
  }

  @Override
  public void accept( IRegionVisitor regionVisitor ) {
    regionVisitor.visitScalarRegion( this );
  }

  @Override
  public Region createSimilarRegion( AbstractSimulationState simulationState ) {
    // The new region has a fresh id, so it is never equal to this one, but it keeps the same type.
    return simulationState.createScalarRegion( _type );
  }

  @Override
  public String toString() {
    // Adds the type to the "ScalarRegion#7" form from Region.
    return super.toString() + '(' + _type + ')';
  }
}
