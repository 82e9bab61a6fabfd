/*
 * Contract through which analysis gets its incremental support. It covers simulation, path growth
 * and rule enforcement listeners, the call graph and exceptions finder, per-CFG rule data,
 * coverage collectors and hot-spot callbacks. DummyIncrementalAnalysisEnvironment implements it
 * with nulls and no-ops.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleEnforcingListener;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerDataPack;

import java.util.List;

public interface IIncrementalAnalysisEnvironment {

  ISimulationListener getSimulationListener();

  IPathGrowthListener getPathGrowthListener();

  IMethodCallGraph getMethodCallGraph();

  IExceptionsFinder getExceptionsFinder();

  IRuleEnforcingListener getRuleEnforcerListener();

  void close();

  /**
   * Implementations may append the enforcers that lack stored data to the given list; the dummy
   * appends all of them.
   */
  RuleEnforcerDataPack getIncrementalDataForCfg(List<IRuleEnforcer> enforcersWithoutIncData,
                                                IRuleEnforcer[] enforcers);

  void storeIncrementalDataForCfg(RuleEnforcerDataPack ruleEnforcerData);

  CoverageCollector getCoverageCollector();

  CoverageCollector getMainCoverageCollector();

  void hotSpotFound();

  void hotSpotAnalysisFinished();

}
