/*
 * Common contract for turning a modelled call, described by a SimulationModelDescriptor, into the
 * assignment simulator applied in the current simulation context.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.models;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;

public interface IModelProcessor {

  public IAssignmentSimulator process(
    final SimulationModelDescriptor descriptor,
    final ISimulationContext context );
}
