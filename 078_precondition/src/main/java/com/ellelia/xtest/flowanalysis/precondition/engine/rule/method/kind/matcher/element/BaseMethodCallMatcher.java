/*
 * Decides whether a method call on the simulated path targets an object that the calling method
 * got from outside. Subclasses name candidate regions of the caller, and match compares each
 * region's value with the value of the call's target object. Regions holding values returned by
 * methods not entered in the simulation are added to the candidates on every call. A hit marks the
 * rule state as an omitted call.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.element;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class BaseMethodCallMatcher implements IMethodCallElementKindMatcher {

   /**
    * Must return a modifiable list, since match appends more regions to it.
    */
   protected abstract List<Region> getAffectedRegions(
         PathSimulationState pathSimulationState, IMethodVariables methodVariables );

   @Override
   public boolean match( MethodCallPathElement element, PreconditionRuleState ruleState ) {
      PathSimulationState pathSimulationState = ruleState.getSimulationState();
      Value targetObjectValue = getTargetObjectRegionValue( element, pathSimulationState );
      IMethodVariables methodVariables = getPreviousIMethodVariables( pathSimulationState );
      // There is no match when the target has no region value or there is no caller frame, for
      // example when the call stack has only one entry.
      if (targetObjectValue == null || (methodVariables == null)) {
         return  false;
      }
      List<Region> affectedRegions = getAffectedRegions( pathSimulationState, methodVariables);
      affectedRegions.addAll( getRegionsOfReturnedValueOfNotEnteredMethods(ruleState));
      // Stops at the first region whose current value equals the target's value; regions that have
      // no value are skipped.
      for( Region affectedRegion : affectedRegions) {
         Value affectedRegionValue = USimulationStateReading.getRegionValue( pathSimulationState, affectedRegion );
         if ( affectedRegionValue != null && affectedRegionValue.equals( targetObjectValue ) ) {
            ruleState.setIsOmmitedMethodCall( true );
            return true;
         }
      }
      return false;
   }

   private Set<Region> getRegionsOfReturnedValueOfNotEnteredMethods( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      TrackedSet trackedSet = ruleState.getFirstTrackedSetContainedKeyValue( "RETURNED_VALUE_OF_NOT_ENTERED_METHOD" );
      return trackedSet != null ? trackedSet.getContainer() : Collections.<Region>emptySet();
   }

   private Value getTargetObjectRegionValue( MethodCallPathElement element, PathSimulationState pathSimulationState ) {
      ITyped targetObject = element.getMethodCall().getTargetObject();
      Region region = USimulationStateReading.getRegion( pathSimulationState, targetObject );
      return region != null ? USimulationStateReading.getRegionValue( pathSimulationState, region ) : null;
   }

   // variables of the caller of the current method
   private IMethodVariables getPreviousIMethodVariables( PathSimulationState pathSimulationState ) {
      List<IMethodVariables> variables = pathSimulationState.getEnvironment().getCallsStackVariables();
      // Picks the entry just below the top: with three entries it reads index 1, and with fewer
      // than two there is no caller.
      if ( variables.size() < 2) {
         return null;
      }
      return variables.get( variables.size() - 2 );
   }

}
