/*
 * Gives a flat variable-to-region table a way to release its regions. free walks every
 * variable/region pair the table holds and passes each region to removeRegion. By default that
 * method removes the region from the simulation state through SimulationState. ScopeVariables
 * overrides removeRegion to also remove the region's reference.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ModifiableFlatSimpleLValueTable;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;

public class RemovableModifiableFlatSimpleLValueTable extends ModifiableFlatSimpleLValueTable
   implements IRemovableSimpleLValueTable {

   public RemovableModifiableFlatSimpleLValueTable(int initialSize) {
      super(initialSize);
   }

   /**
    * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IRemovableSimpleLValueTable#free(com.ellelia.xtest.flowanalysis.analyser.ISimulationContext)
    */
   @Override
   public void free(final ISimulationContext context) {
      // The anonymous visitor uses the final context parameter. Because each pair's region goes
      // through the overridable removeRegion, a subclass changes what free does without touching
      // the traversal.
      visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {
         @Override
         public void visit(ISimpleLValue variable,
                           Region region) {
            removeRegion(region, context);
         }
      });
   }

   /**
    * Remove a region from simulation state
    * @param region Region to be removed
    * @param context Context
    */
   protected void removeRegion(Region region,
                               ISimulationContext context) {
      SimulationState.removeRegion(region, context);
   }
}
