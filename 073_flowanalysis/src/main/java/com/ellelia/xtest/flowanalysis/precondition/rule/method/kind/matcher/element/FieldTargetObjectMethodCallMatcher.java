/*
 * Supplies as candidate regions the sub-regions of the structure that the caller frame's
 * target-object reference points to, so calls on objects held in that structure can match.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;

import java.util.ArrayList;
import java.util.List;

public class FieldTargetObjectMethodCallMatcher extends BaseMethodCallMatcher {

  @Override
  protected List<Region> getAffectedRegions(PathSimulationState pathSimulationState,
      IMethodVariables methodVariables) {
    Region thisRegion = methodVariables.getTargetObjectRegion();
    Region refThisRegion = USimulationStateReading.getReferenceTarget(pathSimulationState,
        thisRegion);
    // When the reference does not lead to a structure region, an empty mutable list is returned,
    // and only returned values of not-entered methods are compared.
    if (refThisRegion instanceof StructureRegion) {
      return new ArrayList<>(((StructureRegion) refThisRegion).getSubRegions());
    }
    return new ArrayList<>();
  }
}
