/*
 * Collects diagnostics during a flow analysis run and prints them to standard output when the run
 * finishes. initialize must run first, because it creates the cancelled-paths collector and the
 * memory peak listener. This factory hands those out as its path-builder and rule-enforcing
 * listeners. It returns itself as the flow-analysis listener, so its finish callback can print
 * what both gathered. It supplies no rule listener, no cfg-repository listener and no violation
 * enhancers.
 */
package com.ellelia.xtest.flowanalysis.checker.dev;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.checker.IFlowAnalysisListener;
import com.ellelia.xtest.flowanalysis.checker.IListenersFactory;
import com.ellelia.xtest.flowanalysis.checker.VerboseRuleListener;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.repository.ICfgRepositoryListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleEnforcingListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.text.DecimalFormat;
import java.util.Collection;

public class ExtendedDiagnosticUserOutputProvider implements IListenersFactory, IFlowAnalysisListener {

  private static final String             NL = IStringConstants.LINE_SEPARATOR;

  /**
   * Both fields stay null until initialize runs; calling a creator or finish before it yields null
   * listeners or a NullPointerException.
   */
  private CancelledPathsCollector         _cancelledPathsCollector          = null;
  private MemoryPeakRecordingListener     _memoryPeakRecordingListener      = null;

  @Override
  public void initialize(IParasoftServiceContext context)
  {
    _cancelledPathsCollector = new CancelledPathsCollector();
    _memoryPeakRecordingListener = new MemoryPeakRecordingListener();
  }
  
  private void printExtendedDiagnosticUserOutput(){
    String log = ("-----------------------------------------" + NL +
        "Flow Analysis depth limit hits:" + 
        NL + "-----------------------------------------" + 
        NL);
    log += ("Path length limit triggered: " + _cancelledPathsCollector.getPathLengthValidatorTriggerCount()+                         " times" + NL);
    log += ("Path count limit triggered : " + _cancelledPathsCollector.getPathsNumberValidatorTriggerCount()+                       " times" + NL);
    log += ("Time limit triggered       : " + _cancelledPathsCollector.getTimeValidatorTriggerCount()+                              " times" + NL);
    log += ("-----------------------------------------" + NL);

    // Bytes become megabytes through two float divisions by 1024, so 157286400 bytes gives 150.0.
    // The "#.##" pattern then prints at most two decimals and drops trailing zeros, so this shows
    // as "150".
    float peakMemory = _memoryPeakRecordingListener.getPeakHeapMemoryUsage() / 1024F / 1024F;
    DecimalFormat df = new DecimalFormat("#.##");
    log += ("Peak managed heap memory consumption: " + df.format(peakMemory) + " MB" + NL);

    System.out.println(log);
  }

  @Override
  public IPathBuilderListener[] createPathBuilderListeners() {
    // Each call returns a new array but the same collector, so every path builder reports into one
    // shared collector.
    return new IPathBuilderListener[]{_cancelledPathsCollector};
  }

  @Override
  public IRuleEnforcingListener createRuleEnforcingListener() {
    return _memoryPeakRecordingListener;
  }

  @Override
  public IFlowAnalysisListener createFlowAnalysisListener() {
    return this;
  }

  @Override
  public IRuleListener createRuleListener() {

    return null;
  }

  @Override
  public VerboseRuleListener.IViolationEnhancer[] createViolationEnhancers() {

    return new VerboseRuleListener.IViolationEnhancer[0];
  }

  @Override
  public ICfgRepositoryListener createCfgRepositoryListener() {

    return null;
  }

  @Override
  public void onSuccess() {

  }

  @Override
  public void onGraphCreationFinish() {

  }

  @Override
  public void finish(IProgressMonitor progressMonitor) {
    // Printing happens here, after the run, so the trigger counts and the peak memory cover every
    // input processed.
    printExtendedDiagnosticUserOutput();
  }

  @Override
  public void aboutToStart(IParasoftServiceContext context, Collection<ITestableInput> testables, IProgressMonitor monitor) {

  }

  @Override
  public void beforeCacheClear(IProgressMonitor progressMonitor) {

  }
}
