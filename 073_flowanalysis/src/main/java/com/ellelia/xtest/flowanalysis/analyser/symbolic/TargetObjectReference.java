package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IReferenceVisitor;

/**
 * Reference to this object inside constructor or instance method (not static).
 */
public class TargetObjectReference extends LocalizedReference {

  private final String _thisReferenceName;

  /**
   * Package visibility constructor.
   * 
   * @param identifier
   * @param thisReferenceName Name of This for currently processed language.
   */
  TargetObjectReference( int identifier, String thisReferenceName ) {
    super( identifier );
    _thisReferenceName = thisReferenceName;
  }

  @Override
  public void accept( IReferenceVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * Reads the target object region from the top of the current call stack, so it reflects the
   * method now being simulated.
   */
  @Override
  public Region getRegion( PathSimulationState simulationState ) {
    IMethodVariables methodVariables = simulationState.getEnvironment().peekCallStackVariables();
    return methodVariables.getTargetObjectRegion();
  }

  @Override
  public void setRegion( SliceEnvironment.FlatMethodVariables methodVariables, Region region ) {
    // The region is cast to a scalar region; any other region type fails here.
    methodVariables.setThisReferenceRegion( (ScalarRegion)region );
  }

  /**
   * @return Name of this reference for the currently processed language.
   */
  public String getThisReferenceName() {
    return _thisReferenceName;
  }
}
