/*
 * Supplies the caller frame's actual parameter regions as candidate regions for
 * BaseMethodCallMatcher.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParameterTargetObjectMethodCallMatcher extends BaseMethodCallMatcher {

  @Override
  protected List<Region> getAffectedRegions(PathSimulationState pathSimulationState,
      IMethodVariables methodVariables) {
    // The array is copied into an ArrayList because Arrays.asList is fixed-size and the base class
    // appends to the list.
    return new ArrayList<>(Arrays.asList(methodVariables.getActualParameterRegions()));
  }
}
