package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;

/**
 * Interface for the preanalysis data builders operating on compact CFGs.<br/> An object implementing
 * this interface is given the compact representation of all files which are part of the analysis. It
 * can construct any preanalysis data it needs.
 */
public interface ICompactPreanalysisBuilder {

  /**
   * Allows this object to process the compact CFGs. During this call the implementing class constructs
   * the preanalysis data it is interested in.
   * @param compactCfg compact representation of the processed CFGs
   */
  void analyzeGraph(ICompactCfg compactCfg);

  /**
   * Allows this object to perform some additional calculations which have to be done after all
   * preanalysis data is constructed. This method is called once after all {@link
   * #analyzeGraph(ICompactCfg)} calls.<br/> Because of the dependencies between different builders
   * they are called in a specified order (see {@link CompositeCompactPreanalysisBuilder}).
   * @param methodCallGraph initial <em>method call graph</em>
   * @param progress progress monitor
   */
  void postInitialize(IMethodCallGraph methodCallGraph, IProgressMonitor progress);

  /**
   * Dumps all information about this interface instance to the provided {@link PreanalysisDumper}
   * @param dumper preanalysis dumper
   */
  void dumpPreanalysisData(PreanalysisDumper dumper);

}
