/*
 * Builds graph iteration listeners on demand, each backed by a newly created enforcer retriever
 * for the same rules and context. createListener creates the retriever, wraps it with the listener
 * factory and the shared global enforcer data in a RuleRunnerBuilder, builds the listener, then
 * has the retriever check its initialization state against the progress monitor. Every listener
 * made by one pool shares the rules, listener factory, context, global data pack and progress
 * monitor passed to the constructor.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.checker.IListenersFactory;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerDataPack;
import com.ellelia.xtest.flowanalysis.util.AbstractGraphIterationListenersPool;
import com.ellelia.xtest.flowanalysis.util.IGraphIterationListener;

public class RuleEnforcerRunnersPool extends AbstractGraphIterationListenersPool {
  
  private final Rule[] _rules;
  
  private final IListenersFactory _listenerFactory;
  
  private final RuleEnforcingContext _context;
  
  private final RuleEnforcerDataPack _globalRuleEnforcerData;
  
  private final IProgressMonitor _progressMonitor;
  
  public RuleEnforcerRunnersPool( Rule[] rules, IListenersFactory listenerFactory, RuleEnforcingContext context, RuleEnforcerDataPack globalRuleEnforcersData, IProgressMonitor progressMonitor ) {
    _rules = rules;
    _listenerFactory = listenerFactory;
    _context = context;
    _globalRuleEnforcerData = globalRuleEnforcersData;
    _progressMonitor = progressMonitor;
  }

  @Override
  protected synchronized IGraphIterationListener createListener() {
    // A new retriever per listener keeps enforcer instances from being shared between listeners.
    FARuleEnforcerRetriever ruleEnforcerRetriever = FARuleEnforcerRetriever.create( _context, _rules );
    final RuleRunnerBuilder builder = new RuleRunnerBuilder( ruleEnforcerRetriever, _listenerFactory, _globalRuleEnforcerData );     
    final IGraphIterationListener result = builder.create();
    // Runs after the builder has produced the listener, and the listener is returned only once
    // this call returns.
    ruleEnforcerRetriever.checkInitializationState( _progressMonitor );
    return result;
  }  
}
