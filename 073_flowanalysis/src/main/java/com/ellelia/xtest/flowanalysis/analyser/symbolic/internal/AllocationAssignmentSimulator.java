package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * The simulator to be used when assigning a pointer which address indicates allocated memory. The
 * allocation semantic is implemented through issuing allocation call from the value provided
 * together with the initialization RHS.
 */
public final class AllocationAssignmentSimulator extends NewValueAssignmentSimulator {

  private final IValueProvider _valueProvider;

  public AllocationAssignmentSimulator(Value rhsValue, IValueProvider valueProvider) {
    super(rhsValue);
    _valueProvider = valueProvider;
  }

  @Override
  public void simulate(ISimulationContext context, Region targetRegion, SimulationDirection simulationDirection) {
    // The provider is simulated on the allocated region first, so the memory is initialized before
    // the pointer itself is assigned. It runs in the context's own direction, not the one passed
    // in.
    if ((getRhsValue() != null) && (_valueProvider != null)) {
      Region allocationRegion = context.getSimulationState().getReferenceTarget(getRhsValue());
      if (allocationRegion != null) {
        new ValueProviderAssignmentSimulator(_valueProvider).simulate(context, allocationRegion,
            context.getDirection());
      }
    }
    super.simulate(context, targetRegion, simulationDirection);
  }

}
