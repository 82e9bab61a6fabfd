/*
 * Assembles a RuleEnforcerRunner from the enforcers of a retriever, the listeners queued through
 * addRuleEnforcingListener, an optional factory-made listener, and the listener of the first
 * enforcer's incremental analysis environment. create initializes the enforcers before reading
 * them and takes the maximum path length from the retriever's context preferences.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.checker.IListenersFactory;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleEnforcingListener;
import com.ellelia.xtest.flowanalysis.ruleengine.RuleEnforcerRunner;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerDataPack;

import java.util.ArrayList;
import java.util.Collection;

public final class RuleRunnerBuilder
{
  private final IRuleEnforcerRetriever _ruleEnforcerRetriever;
  private final IListenersFactory _listenerFactory;
  private final RuleEnforcerDataPack _globalRuleEnforcersData;
  private final Collection<IRuleEnforcingListener> _listeners = new ArrayList<IRuleEnforcingListener>();

  public static interface IRuleEnforcerRetriever
  {
    RuleEnforcingContext getContext();

    void initEnforcers();

    IRuleEnforcer[] getRuleEnforcers();

    IRuleEnforcer[] getAdditionalRuleEnforcers();
  }

  public RuleRunnerBuilder(IRuleEnforcerRetriever ruleEnforcerRetriever, IListenersFactory listenerFactory, RuleEnforcerDataPack globalRuleEnforcersData)
  {
    _ruleEnforcerRetriever = ruleEnforcerRetriever;
    _listenerFactory = listenerFactory;
    _globalRuleEnforcersData = globalRuleEnforcersData;
  }

  public void addRuleEnforcingListener(IRuleEnforcingListener listener)
  {
    // Null listeners are dropped here, which also covers a factory or environment that yields
    // none.
    if (listener == null) {
      return;
    }
    _listeners.add(listener);
  }

  public RuleEnforcerRunner create()
  {
    if (_listenerFactory != null) {
      addRuleEnforcingListener(_listenerFactory.createRuleEnforcingListener());
    }
    _ruleEnforcerRetriever.initEnforcers();
    IRuleEnforcer[] ruleEnforcers = _ruleEnforcerRetriever.getRuleEnforcers();
    // take path building environment from the first enforcer
    final PathBuildingEnvironment pathBuildingEnvironment = ruleEnforcers[0].getPathBuildingEnvironment();
    IRuleEnforcingListener threadLocalListener = pathBuildingEnvironment.getIncrementalAnalysisEnvironment().getRuleEnforcerListener();
    addRuleEnforcingListener(threadLocalListener);
    try {
      return new RuleEnforcerRunner(
          ruleEnforcers, _listeners, _globalRuleEnforcersData , _ruleEnforcerRetriever.getContext().getRuleContext().getPreferences().getMaxPathLength());
    }
    finally {
      // Queued listeners are cleared whether construction succeeds or throws, so listeners added
      // before one create call are not carried into the next.
      _listeners.clear();
    }
  }
}
