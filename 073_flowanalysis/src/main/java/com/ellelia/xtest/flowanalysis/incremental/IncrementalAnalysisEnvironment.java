/*
 * Base environment for incremental analysis that forwards path-growth, call-graph and
 * simulation-listener queries to the coverage collector a subclass supplies. CFG data reads and
 * writes go to a CFG data repository, also supplied by the subclass. It keeps the exceptions
 * finder given at construction. It also keeps a flag recording whether reading CFG coverage
 * failed, which the manager polls after the analysis. Coverage change checks combine the collector
 * with the subclass's path-elements serializer.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerDataPack;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.List;

public abstract class IncrementalAnalysisEnvironment implements IIncrementalAnalysisEnvironment
{
  /**
   * Set by callers when reading cached CFG coverage fails.
   * IncrementalAnalysisManager.foundErrorDuringIncrementalAnalysis reports true if any per-thread
   * environment has it set.
   */
  private boolean _errorDuringCfgCoverageReading = false;
  private final IExceptionsFinder _exceptionsFinder;

  public IncrementalAnalysisEnvironment(IExceptionsFinder exceptionsFinder_)
  {
    super();
    _exceptionsFinder = exceptionsFinder_;
  }

  public void setErrorDuringCfgCoverageReading(boolean bError_)
  {
    _errorDuringCfgCoverageReading = bError_;
  }

  public boolean isErrorDuringCfgCoverageReading()
  {
    return _errorDuringCfgCoverageReading;
  }

  /**
   * The collector's covered-methods tracker serves as the path growth listener. The collector is
   * fetched on every call rather than cached, so these delegations follow whatever
   * getCoverageCollector returns at that moment.
   */
  @Override
  public IPathGrowthListener getPathGrowthListener()
  {
    return getCoverageCollector().getCoveredMethodsTracker();
  }

  @Override
  public IMethodCallGraph getMethodCallGraph()
  {
    return getCoverageCollector().getMethodCallGraph();
  }

  @Override
  public IExceptionsFinder getExceptionsFinder()
  {
    return _exceptionsFinder;
  }

  @Override
  public RuleEnforcerDataPack getIncrementalDataForCfg(
      List<IRuleEnforcer> enforcersToRun_, IRuleEnforcer[] allEnforcers__)
  {
    return this.getCfgDataRepository()
        .getIncrementalDataForCfg(enforcersToRun_, allEnforcers__);
  }

  @Override
  public void storeIncrementalDataForCfg(RuleEnforcerDataPack ruleEnforcerData_)
  {
    this.getCfgDataRepository().storeIncrementalDataForCfg(ruleEnforcerData_);
  }

  @Override
  public ISimulationListener getSimulationListener()
  {
    return getCoverageCollector().getSimulationListener();
  }

  public abstract CfgDataRepository getCfgDataRepository();

  protected abstract PathElementsSerializer getPathElementsSerializer();

  /**
   * Delegates to the collector's checkChanged and adds this environment's path-elements
   * serializer, so subclasses need only supply that serializer.
   */
  boolean checkCoverageChanged(IMethodCfg cfg_, CoverageInformation coverage_,
      IMethodInfoProvider infoProvider_, IModelMethod method_)
  {
    return getCoverageCollector().checkChanged(cfg_, coverage_, infoProvider_,
        getPathElementsSerializer(), method_);
  }
}
