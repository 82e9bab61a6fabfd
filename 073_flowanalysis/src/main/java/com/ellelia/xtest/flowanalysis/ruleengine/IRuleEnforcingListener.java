package com.ellelia.xtest.flowanalysis.ruleengine;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;

/**
 * Defines actions on event in enforcing process
 */
public interface IRuleEnforcingListener {

  /**
   * Runs when input analysis have been started
   *
   * @param input analyzed input
   * @param count enforcers count for the input
   * @param progressMonitor progress monitor notified about progress
   */
  void enforceInputStarted( ITestableInput input, int count, IProgressMonitor progressMonitor );

  /**
   * Runs when input analysis have have finished
   *
   * @param input analyzed input
   * @param progressMonitor progress monitor
   */
  void enforceInputFinished( ITestableInput input, IProgressMonitor progressMonitor );

  /**
   * Runs before each type of enforcers started analysis
   *
   * @param graph graph
   * @param rules enforcers processed for the rule
   * @param progressMonitor progress monitor 
   */
  void enforcerStarted( IMethodCfg graph, IRuleEnforcer[] rules, IProgressMonitor progressMonitor );

  /**
   * Runs after each type of enforcers finished analysis
   *
   * @param graph graph
   * @param rules enforcers processed for the rule
   */
  void enforcerFinished( IMethodCfg graph, IRuleEnforcer[] rules );

  /**
   * Runs for all enforcers which should be notified about processed element.
   */
  void elementProcessed();
}
