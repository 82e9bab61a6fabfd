/*
 * Treats the fields of the calling method's target object as candidate regions: the caller's
 * target-object region is followed through its reference, and when that leads to a structure
 * region, its sub-regions are returned in a new list.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.element;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;

import java.util.ArrayList;
import java.util.List;

public class FieldTargetObjectMethodCallMatcher extends BaseMethodCallMatcher {

   @Override
   protected List<Region> getAffectedRegions(
         PathSimulationState pathSimulationState, IMethodVariables methodVariables ) {
      Region thisRegion = methodVariables.getTargetObjectRegion();
      Region refThisRegion = USimulationStateReading.getReferenceTarget( pathSimulationState, thisRegion );
      if ( refThisRegion instanceof StructureRegion) {
         return new ArrayList<>( ((StructureRegion) refThisRegion).getSubRegions());
      }
      // A target that does not resolve to a structure region, including a null one, gives no
      // candidates.
      return new ArrayList<>();
   }
}
