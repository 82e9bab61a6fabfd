/*
 * Helpers over flow-analysis rules: collecting rule IDs, and telling whether a simulation
 * context's listener includes a rule listener run by a ForwardRuleEnforcer, searching nested
 * composite listeners depth first.
 */
package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompositeSimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class URules {

  public static Set<String> getRuleIds( List<Rule> rules ) {
    // Collecting into a TreeSet sorts the IDs and drops duplicates.
    return rules.stream().map( rule -> rule.getRuleDescription().getRuleId() ).collect( Collectors.toCollection( TreeSet::new ) );
  }


  /**
   * Recurses into composite listeners and returns true on the first forward rule it finds at any
   * depth.
   */
  private static boolean isForwardRule( ISimulationListener listener ) {
    if( listener instanceof CompositeSimulationListener ) {
      for( ISimulationListener subListener : ((CompositeSimulationListener)listener).getListeners() ) {
        if( isForwardRule( subListener ) ) {
          return true;
        }
      }
    }

    // Reached for a leaf listener, or for a composite whose children held no forward rule.
    return (listener instanceof RuleListener) && (((RuleListener)listener).getState().getEnforcer() instanceof ForwardRuleEnforcer);
  }


  public static boolean isForwardRule( ISimulationContext context ) {
    return isForwardRule( context.getListener() );
  }

}
