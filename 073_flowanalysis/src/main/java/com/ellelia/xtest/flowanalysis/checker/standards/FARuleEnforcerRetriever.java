package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves the enforcers of the flow analysis rules of a run: one enforcer per rule (with the
 * rule's parameters) and, as additional enforcers, the sub-enforcers the rules need.
 */
public class FARuleEnforcerRetriever extends RuleEnforcerRetriever {

  private final Rule[] _rules;

  /**
   * Rules without an enforcer are skipped, so the enforcer array can be shorter than the rules
   * array and their indexes need not line up. _rules still keeps every rule.
   */
  private FARuleEnforcerRetriever( RuleEnforcingContext context, Rule[] rules ) {
    super( context );
    _rules = rules;
    List<IRuleEnforcer> enforcers = new ArrayList<IRuleEnforcer>();
    List<IRuleEnforcer> additional = new ArrayList<IRuleEnforcer>();
    for( Rule rule : rules ) {
      IRuleEnforcer enforcer = rule.getEnforcer();
      if( enforcer == null ) {
        continue;
      }
      enforcers.add( enforcer );
      // Sub-enforcers are asked for only when the rule has an enforcer; a null list adds nothing.
      List<IRuleEnforcer> subEnforcers = rule.getSubEnforcers( enforcer );
      if( subEnforcers != null ) {
        additional.addAll( subEnforcers );
      }
    }
    setRuleEnforcers( enforcers.toArray( new IRuleEnforcer[enforcers.size()] ) );
    setAdditionalRuleEnforcers( additional.toArray( new IRuleEnforcer[additional.size()] ) );
  }

  public static FARuleEnforcerRetriever create( RuleEnforcingContext context, Rule[] rules ) {
    return new FARuleEnforcerRetriever( context, rules );
  }

  /**
   * Reports the rules whose enforcer could not be initialized.
   */
  public void checkInitializationState( IProgressMonitor progressMonitor ) {
    for( IRuleEnforcer enforcer : getRuleEnforcers() ) {
      // An enforcer with no context counts as not initialized; without a progress monitor nothing
      // is reported at all.
      if( enforcer.getContext() == null && progressMonitor != null ) {
        progressMonitor.currentDetail( UFormat.format( "Rule {0} was not initialized", //$NON-NLS-1$
                                                       new Object[] { enforcer.getDescriptor() } ),
                                       MessageSeverity.HIGH );
      }
    }
  }

  public Rule[] getRules() {
    return _rules;
  }
}
