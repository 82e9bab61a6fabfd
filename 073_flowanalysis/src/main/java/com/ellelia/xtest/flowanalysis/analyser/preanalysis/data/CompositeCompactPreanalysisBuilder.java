package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;

/**
 * This class aggregates multiple {@link ICompactPreanalysisBuilder} instances. <br/>
 * Calls to {@link #analyzeGraph(ICompactCfg)} and {@link #dumpPreanalysisData(PreanalysisDumper)} are
 * passed to the components in the same order they appeared in the constructor. Calls to
 * {@link #postInitialize(IMethodCallGraph, IProgressMonitor)} are passed to the
 * {@link CompactMethodCallGraphBuilder} components first.
 */
public class CompositeCompactPreanalysisBuilder implements ICompactPreanalysisBuilder {

  /**
   * Components in constructor order. The three meter arrays run parallel to it: index i of each
   * meter array times component i.
   */
  private final ICompactPreanalysisBuilder[] _aComponents;
  private final PerformanceMeter[] _aAnalyzeGraphPerformanceMeters;
  private final PerformanceMeter[] _aPostInitializePerformanceMeters;
  private final PerformanceMeter[] _aDumpPreanalysisDataPerformanceMeters;

  /**
   * Constructor.
   * @param aComponents components
   */
  public CompositeCompactPreanalysisBuilder(ICompactPreanalysisBuilder... aComponents) {
    _aComponents = aComponents;
    _aAnalyzeGraphPerformanceMeters = new PerformanceMeter[aComponents.length];
    _aPostInitializePerformanceMeters = new PerformanceMeter[aComponents.length];
    _aDumpPreanalysisDataPerformanceMeters = new PerformanceMeter[aComponents.length];

    // Meters are named after the component's simple class name plus the phase, so two components
    // of the same class get the same meter names.
    for (int i = 0; i < _aComponents.length; i++) {
      String sClassName = _aComponents[i].getClass().getSimpleName();

      _aAnalyzeGraphPerformanceMeters[i] = UProfiler.getMeter(sClassName + ".analyzeGraph"); //$NON-NLS-1$
      // Only postInitialize uses getImportantMeter; the other two phases use plain meters.
      _aPostInitializePerformanceMeters[i] = UProfiler.getImportantMeter(sClassName + ".postInitialize"); //$NON-NLS-1$
      _aDumpPreanalysisDataPerformanceMeters[i] = UProfiler.getMeter(sClassName + ".dumpPreanalysisData"); //$NON-NLS-1$
    }
  }

  /**
   * {@inheritDoc}<br/> Calls are delegated to all internal components, in the same order as they were
   * defined the constructor.
   */
  @Override
  public void analyzeGraph(ICompactCfg compactCfg) {
    for (int i = 0; i < _aComponents.length; i++) {
      // start and stop are not in a finally block. If a component throws, its meter is left
      // started and the remaining components are not called.
      _aAnalyzeGraphPerformanceMeters[i].start();
      _aComponents[i].analyzeGraph(compactCfg);
      _aAnalyzeGraphPerformanceMeters[i].stop();
    }
  }

  /**
   * {@inheritDoc}<br/> Calls are delegated first to the {@link CompactMethodCallGraphBuilder}
   * components, then to all other components, each group in the order defined in the constructor.
   */
  @Override
  public void postInitialize(IMethodCallGraph callGraph, IProgressMonitor progress) {
    // call methodCallGraphBuilder postInitialize first
    for (int i = 0; i < _aComponents.length; i++) {
      // First pass. After each call-graph builder runs, callGraph is replaced by the graph that
      // builder produced. The next call-graph builder sees that updated graph, and every other
      // component receives the graph from the last one.
      if (_aComponents[i] instanceof CompactMethodCallGraphBuilder) {
        CompactMethodCallGraphBuilder methodCallGraphBuilder = (CompactMethodCallGraphBuilder)_aComponents[i];
        _aPostInitializePerformanceMeters[i].start();
        Logger.INSTANCE.debug(_aComponents[i].getClass().getSimpleName() + ".postInitialize started");
        methodCallGraphBuilder.postInitialize(callGraph, progress);
        Logger.INSTANCE.debug(_aComponents[i].getClass().getSimpleName() + ".postInitialize finished");
        _aPostInitializePerformanceMeters[i].stop();
        // update callGraph
        callGraph = methodCallGraphBuilder.getMethodCallGraph();
      }
    }

    // call others
    for (int i = 0; i < _aComponents.length; i++) {
      // Second pass skips the call-graph builders, so each component is post-initialized exactly
      // once.
      if (!(_aComponents[i] instanceof CompactMethodCallGraphBuilder)) {
        _aPostInitializePerformanceMeters[i].start();
        Logger.INSTANCE.debug(_aComponents[i].getClass().getSimpleName() + ".postInitialize started");
        _aComponents[i].postInitialize(callGraph, progress);
        Logger.INSTANCE.debug(_aComponents[i].getClass().getSimpleName() + ".postInitialize finished");
        _aPostInitializePerformanceMeters[i].stop();
      }
    }
  }

  /**
   * {@inheritDoc}<br/> Calls are delegated to all internal components, in the same order as they were
   * defined the constructor.
   */
  @Override
  public void dumpPreanalysisData(PreanalysisDumper dumper) {
    for (int i = 0; i < _aComponents.length; i++) {
      _aDumpPreanalysisDataPerformanceMeters[i].start();
      _aComponents[i].dumpPreanalysisData(dumper);
      _aDumpPreanalysisDataPerformanceMeters[i].stop();
    }
  }

}
