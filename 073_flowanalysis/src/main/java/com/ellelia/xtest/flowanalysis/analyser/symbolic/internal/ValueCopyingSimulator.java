/*
 * Assignment step that copies whatever the source region holds into the left-hand region. It
 * delegates to USimulationState.copyValue and passes the simulation direction through.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;

public final class ValueCopyingSimulator implements IAssignmentSimulator {

   private final Region _sourceRegion;

   public ValueCopyingSimulator(Region rhs) {
      _sourceRegion = rhs;
   }

   /**
    * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator#simulate(com.ellelia.xtest.flowanalysis.analyser.ISimulationContext, com.ellelia.xtest.flowanalysis.analyser.symbolic.Region, com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection)
    */
   @Override
   public void simulate(ISimulationContext context,
                        Region lhs,
                        SimulationDirection simulationDirection) {
      // The source region is fixed at construction while the target arrives with each call, so one
      // simulator can be applied to several left-hand regions.
      USimulationState.copyValue(context, _sourceRegion, lhs, simulationDirection);
   }

   /**
    * Get a source region instance.
    */
   public Region getRhsRegion() {
      return _sourceRegion;
   }

}
