package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;

/**
 * Special assignment simulation to preserve additional information about an assigned unknown value. 
 *
 */
public class UnknownValueAssignmentSimulator implements IAssignmentSimulator {

   /**
    * The unknown value to be assigned
    */
   private final UnknownTypedValue _unknownTypedValue;

   /**
    * @param unknownTypedValue the reference to a value with unknown object type
    */
   public UnknownValueAssignmentSimulator(UnknownTypedValue unknownTypedValue) {
      // The typed unknown value is kept so that its type information survives the assignment
      // instead of it becoming a plain unknown.
      _unknownTypedValue = unknownTypedValue;
   }

   /**
    * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator#simulate(com.ellelia.xtest.flowanalysis.analyser.ISimulationContext, com.ellelia.xtest.flowanalysis.analyser.symbolic.Region, com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection)
    */
   @Override
   public void simulate(ISimulationContext context,
                        Region lhs,
                        SimulationDirection simulationDirection) {
      // Delegates to the direction, so forward and backward simulation can treat the assignment
      // differently.
      simulationDirection.executeUnknownValueAssignment(context, _unknownTypedValue, lhs);
   }

}
