package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IReferenceVisitor;

/**
 * Reference to thrown exception or error in SSA. This reference is used by finally and catch blocks designed for
 * assigning static type to exception region.
 */
public class ThrownRegionReference extends LocalizedReference {

  public ThrownRegionReference( int identifier ) {
    super( identifier );
  }

  @Override
  public void accept( IReferenceVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public Region getRegion( PathSimulationState simulationState ) {
    // Read from the environment rather than method variables, so it is not kept across slices.
    return simulationState.getEnvironment().getThrownRegion();
  }
  
  /**
   * Intentionally stores nothing in method variables.
   */
  @Override
  public void setRegion( SliceEnvironment.FlatMethodVariables methodVariables, Region region ) {
    // thrown region is relevant only for currently simulated state
  }
}
