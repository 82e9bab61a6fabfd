/*
 * Decides whether a method call's target object is one the calling frame can reach, by comparing
 * symbolic values. match reads the target's value and takes the caller's frame variables from the
 * call stack. It then collects candidate regions from the subclass plus regions recorded as
 * returned values of not-entered methods. At the first region whose value equals the target, it
 * marks the rule state as an omitted call.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class BaseMethodCallMatcher implements IMethodCallElementKindMatcher {

  /**
   * Subclasses must return a mutable list, because match appends further regions to it.
   */
  protected abstract List<Region> getAffectedRegions(PathSimulationState pathSimulationState,
      IMethodVariables iMethodVariables);

  @Override
  public boolean match(MethodCallPathElement element, PreconditionRuleState ruleState) {
    PathSimulationState pathSimulationState = ruleState.getSimulationState();
    Value targetObjectValue = getTargetObjectRegionValue(element, pathSimulationState);
    IMethodVariables methodVariables = getPreviousIMethodVariables(pathSimulationState);
    if ((targetObjectValue != null) && (methodVariables != null)) {
      List<Region> affectedRegions = getAffectedRegions(pathSimulationState, methodVariables);
      // These regions come from the tracked set stored under RETURNED_VALUE_OF_NOT_ENTERED_METHOD;
      // when that set is absent, nothing is added.
      affectedRegions.addAll(getRegionsOfReturnedValueOfNotEnteredMethods(ruleState));

      for (Region affectedRegion : affectedRegions) {
        Value affectedRegionValue = USimulationStateReading.getRegionValue(pathSimulationState,
            affectedRegion);
        // The flag is set only on a match, and the loop stops at the first equal value.
        if ((affectedRegionValue != null) && affectedRegionValue.equals(targetObjectValue)) {
          ruleState.setIsOmmitedMethodCall(true);
          return true;
        }
      }
    }
    return false;
  }

  private Set<Region> getRegionsOfReturnedValueOfNotEnteredMethods(
      SimulationBasedRuleEnforcer.RuleState ruleState) {
    TrackedSet trackedSet = ruleState
        .getFirstTrackedSetContainedKeyValue("RETURNED_VALUE_OF_NOT_ENTERED_METHOD"); //$NON-NLS-1$
    return (trackedSet != null) ? trackedSet.getContainer() : Collections.emptySet();
  }

  private Value getTargetObjectRegionValue(MethodCallPathElement element,
      PathSimulationState pathSimulationState) {
    // A target expression that maps to no region yields null, so match returns false.
    ITyped targetObject = element.getMethodCall().getBinaryDescriptor().getTargetObject();
    Region region = USimulationStateReading.getRegion(pathSimulationState, targetObject);
    return (region != null) ? USimulationStateReading.getRegionValue(pathSimulationState, region)
        : null;
  }

  /**
   * Returns the frame one below the top of the call stack, e.g. index 1 when there are three
   * frames; with fewer than two frames there is no such frame, and match returns false.
   */
  private IMethodVariables getPreviousIMethodVariables(PathSimulationState pathSimulationState) {
    List<IMethodVariables> variables = pathSimulationState.getEnvironment().getCallsStackVariables();
    if (variables.size() < 2) {
      return null;
    }

    return variables.get(variables.size() - 2);
  }

}
