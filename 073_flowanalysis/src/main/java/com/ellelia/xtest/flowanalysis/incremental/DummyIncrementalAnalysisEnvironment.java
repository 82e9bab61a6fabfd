/*
 * Incremental analysis environment that does nothing. It keeps only the method call graph and
 * exceptions finder given to its constructor and returns them. Every listener getter and coverage
 * collector getter returns null, and the store, close and hot-spot callbacks do nothing. The
 * handlers map passed to the constructor is not kept.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.IHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleEnforcingListener;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerDataPack;

import java.util.Arrays;
import java.util.List;

public class DummyIncrementalAnalysisEnvironment implements IIncrementalAnalysisEnvironment {

  private final IMethodCallGraph _methodCallGraph;
  private final IExceptionsFinder _exceptionsFinder;

  public DummyIncrementalAnalysisEnvironment(IMethodCallGraph methodCallGraph,
                                             IHandlersMap handlersMap,
                                             IExceptionsFinder exceptionsFinder) {
    this._methodCallGraph = methodCallGraph;
    this._exceptionsFinder = exceptionsFinder;
  }

  @Override
  public IPathGrowthListener getPathGrowthListener() {
    return null;
  }

  @Override
  public IMethodCallGraph getMethodCallGraph() {
    return _methodCallGraph;
  }

  @Override
  public IExceptionsFinder getExceptionsFinder() {
    return _exceptionsFinder;
  }

  @Override
  public ISimulationListener getSimulationListener() {
    return null;
  }

  @Override
  public IRuleEnforcingListener getRuleEnforcerListener() {
    return null;
  }

  @Override
  public void close() {
  }

  /**
   * Reports every enforcer as lacking incremental data by appending all of them to the caller's
   * list, then returns null. The list must be mutable, because addAll on a fixed-size list throws.
   */
  @Override
  public RuleEnforcerDataPack getIncrementalDataForCfg(List<IRuleEnforcer> enforcersWithoutIncData,
                                                       IRuleEnforcer[] enforcers) {
    enforcersWithoutIncData.addAll(Arrays.asList(enforcers));
    return null;
  }

  /**
   * Nothing is stored, so a later getIncrementalDataForCfg still returns null.
   */
  @Override
  public void storeIncrementalDataForCfg(RuleEnforcerDataPack ruleEnforcerData) {
  }

  @Override
  public CoverageCollector getCoverageCollector() {
    return null;
  }

  @Override
  public CoverageCollector getMainCoverageCollector() {
    return null;
  }

  @Override
  public void hotSpotFound() {
  }

  @Override
  public void hotSpotAnalysisFinished() {
  }

}
