/*
 * Collects rule states from a path's simulation listener and sorts composite rules' enforcers into
 * run lists. getEnforcersForCompositeRules first orders rules by id, so the lowest-id rule whose
 * enforcer is a TraverseAllPathsBeginWithMethodLeaderRuleEnforcer becomes the main one. Each later
 * enforcer of that kind goes to the additional enforcers and is stored under the main enforcer in
 * the main rule's sub-enforcer map.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompositeSimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UCompositeRule {

  public static List<SimulationBasedRuleEnforcer.RuleState> getRuleStates( FlowPath p ) {
    // A path whose listener is not composite gets an empty list, not null.
    if( !(p.getSimulationContext().getListener() instanceof CompositeSimulationListener) ) {
      return new ArrayList<SimulationBasedRuleEnforcer.RuleState>();
    }
    
    CompositeSimulationListener cmpSimListener = 
      (CompositeSimulationListener)p.getSimulationContext().getListener();
    
    List<SimulationBasedRuleEnforcer.RuleState> ret =
      new ArrayList<SimulationBasedRuleEnforcer.RuleState>( cmpSimListener.getListeners().length );
    
    for( ISimulationListener sl : cmpSimListener.getListeners() ) {
      // Listeners that are not RuleListener instances are skipped, so the list can hold fewer
      // states than there are listeners.
      if( sl instanceof RuleListener ) {
        
        ret.add( ((RuleListener)sl).getState() );
      }
    }
    
    return ret;
  }
  
  /**
   * Orders composite rules by rule id.
   */
  private static class RuleComparator implements Comparator<CompositeRule> {

    public int compare( CompositeRule rule1, CompositeRule rule2 ) {
      return rule1.getRuleDescription().getRuleId().compareTo( rule2.getRuleDescription().getRuleId() );
    }
  }
  
  /**
   * Collects enforcers of the given composite rules. Rules whose enforcer cannot be obtained are
   * added to the failed rules.
   */
  public static void getEnforcersForCompositeRules( 
      List<CompositeRule> compositeRuleList,
      List<IRuleEnforcer> effectiveRuleList, // enforcers run directly
      List<IRuleEnforcer> additionalEnforcers,  // sub-enforcers of the main TAPBML enforcer
      List<Rule> failedCompositeRules ) { // rules whose enforcer could not be obtained

    // Sorting reorders the caller's list in place and fixes which enforcer is main: with ids "B"
    // and "A" both of that kind, A's enforcer runs directly and B's becomes its sub-enforcer.
    Collections.sort( compositeRuleList, new RuleComparator() );
    CompositeRule mainRule = null;
    IRuleEnforcer mainEnforcer = null;
    final List<IRuleEnforcer> subRuleTags = new ArrayList<IRuleEnforcer>();

    for( CompositeRule compositeRule : compositeRuleList ) {
      try {
        IRuleEnforcer enforcer = compositeRule.getEnforcer();

        // only the first TAPBML (TraverseAllPathsBeginWithMethodLeaderRuleEnforcer) enforcer is run directly, the others become its sub-enforcers
        if(enforcer instanceof TraverseAllPathsBeginWithMethodLeaderRuleEnforcer) {
          if(mainRule==null) {
            mainRule = compositeRule;
            mainEnforcer = enforcer;
            effectiveRuleList.add(enforcer);
          }
          else {
            subRuleTags.add(enforcer);
            additionalEnforcers.add(enforcer);
          }
        }
        else {
          effectiveRuleList.add(enforcer);
        }
      }
      catch( Throwable e ) {
        // Any Throwable from getEnforcer is logged and the rule is marked failed, so the remaining
        // rules are still processed.
        Logger.INSTANCE.warn( e ); 
        failedCompositeRules.add( compositeRule );
      }
    }
    
    // The map entry is written only when a main enforcer was found; its sub-enforcer list may be
    // empty.
    if(mainEnforcer != null) {
      mainRule.getSubEnforcers().put(mainEnforcer, subRuleTags);
    }
  }
}
