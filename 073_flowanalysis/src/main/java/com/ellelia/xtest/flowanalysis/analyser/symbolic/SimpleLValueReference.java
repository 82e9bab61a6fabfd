package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IReferenceVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;

/**
 * SimpleLValue is a variable that can contain a reference to a region.
 */
public class SimpleLValueReference extends LocalizedReference {
  //////
  //  The reference is put into special table for accessing proper SimpleLValues.

  private final ISimpleLValue _simpleLValue;

  /**
   * The table id is passed to the superclass and later selects which stack level's variables this
   * reference lives in.
   */
  public SimpleLValueReference(ISimpleLValue simpleLValue, int tableId) {
    super(tableId);
    _simpleLValue = simpleLValue;
  }

  @Override
  public ISimpleLValue getSimpleLValue() {
    return _simpleLValue;
  }

  @Override
  public void accept(IReferenceVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public Region getRegion(PathSimulationState simulationState) {
    // Reads go through the current environment, while writes go through a specific
    // method-variables table; both are keyed by the same simple lvalue.
    return simulationState.getEnvironment().getRegion(_simpleLValue);
  }

  @Override
  public void setRegion(SliceEnvironment.FlatMethodVariables methodVariables, Region region) {
    methodVariables.setRegion(_simpleLValue, region);
  }
}
