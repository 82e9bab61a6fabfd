/*
 * Gives an empty body to each of the five IRuleEnforcingListener callbacks, so an instance ignores
 * every event and a subclass need override only the callbacks it uses.
 */
package com.ellelia.xtest.flowanalysis.ruleengine;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;

/**
 * Listener with not implemented methods
 *
 */
public class RuleEnforcingListener implements IRuleEnforcingListener {

  @Override
  public void enforceInputStarted( ITestableInput input,
                                   int count,
                                   IProgressMonitor progressMonitor ) {
    // not implemented
  }

  @Override
  public void enforceInputFinished( ITestableInput input,
                                    IProgressMonitor progressMonitor ) {
    //not implemented
  }

  @Override
  public void enforcerStarted( IMethodCfg graph,
                               IRuleEnforcer[] rules,
                               IProgressMonitor progressMonitor ) {
    //not implemented
  }

  @Override
  public void enforcerFinished( IMethodCfg graph,
                                IRuleEnforcer[] rules ) {
    //not implemented
  }

  /**
   * RuleEnforcerRunner calls this for every element its graph iterator fetches, in both of its
   * passes over a graph, so an override runs very often.
   */
  @Override
  public void elementProcessed() {
    //not implemented
  }
}
