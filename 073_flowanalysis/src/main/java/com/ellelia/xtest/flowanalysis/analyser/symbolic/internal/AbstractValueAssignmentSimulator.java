/*
 * Base for simulators that compute one value and assign it to a target region. Subclasses supply
 * the value through getValueToAssign, and simulate then performs the assignment in the given
 * direction and reports it to the listener together with the stored assignment info.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public abstract class AbstractValueAssignmentSimulator implements IAssignmentSimulator {

  private final RegionAssignmentInfo _info;

  protected AbstractValueAssignmentSimulator(RegionAssignmentInfo info) {
    _info = info;
  }
  
  @Override
  public void simulate(ISimulationContext context,
    Region targetRegion,
    SimulationDirection simulationDirection) {
    Value rhsValue = getValueToAssign(context, targetRegion);
    // The direction both performs the assignment and reports whether the assigned value must be
    // dropped from the state afterwards.
    boolean removeValue = simulationDirection.executeNewValueAssignment(context, rhsValue, targetRegion);
    // The listener is notified before any removal, so it still receives the value that was
    // assigned.
    context.getListener().regionAssignment(targetRegion, rhsValue, _info);
    if (removeValue) {
      SimulationState.removeValue(rhsValue, context);
    }
  }

  protected abstract Value getValueToAssign(ISimulationContext context, Region targetRegion) ;
  
  public RegionAssignmentInfo getInfo() {
    return _info;
  }
}
