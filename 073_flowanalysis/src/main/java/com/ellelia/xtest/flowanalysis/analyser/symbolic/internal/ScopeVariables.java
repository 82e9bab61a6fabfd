package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;

/**
 * A union of all variables belonging to a specific variable visibility scope.
 */
public abstract class ScopeVariables extends RemovableModifiableFlatSimpleLValueTable
   implements IRemovableSimpleLValueTable {
   /** Visibility scope of the variables contained in the object */
   private final VariableVisibilityScope _scope;

   /**
    * The initial table size equals the number of scope members, so the table is sized to hold
    * every variable declared in the scope.
    */
   protected ScopeVariables(VariableVisibilityScope scope) {
      super(scope.getMembers().length);
      _scope = scope;
   }

   public final VariableVisibilityScope getScope() {
      return _scope;
   }

   abstract public ScopeVariables getEnclosing();

   /**
    * Removes the region together with its reference.
    */
   @Override
   protected void removeRegion(Region region,
                               ISimulationContext context) {
      // Unlike the base table, the reference pointing at the region is dropped as well.
      SimulationState.removeRegionWithReference(region, context);
   }
}
