/*
 * Adapts a pre-analysis logic to graph iteration: each visited graph goes to its analyzeGraph, and
 * a failure is logged for that method instead of stopping the walk.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.util.AbstractGraphIterationListener;

public class GraphAnalyzerVisitor extends AbstractGraphIterationListener {

  private final IPreAnalyseLogic2 _preAnalyseLogic;

  public GraphAnalyzerVisitor(IPreAnalyseLogic2 preAnalyseLogic) {
    super();
    _preAnalyseLogic = preAnalyseLogic;
  }

  /**
   * Checked initialization failures and runtime exceptions are both reported as warnings that name
   * the method, so later graphs are still analysed.
   */
  public void visitGraph(IMethodCfg graph, IProgressMonitor monitor) {
    try {
      _preAnalyseLogic.analyzeGraph(graph, monitor);
    }
    catch (InitializationFailedException ex) {
      warn(graph, ex);
    }
    catch (RuntimeException ex) {
      warn(graph, ex);
    }
  }

  private static void warn(IMethodCfg graph, Exception ex) {
    Logger.INSTANCE.warn(UFormat.format("Failed to initialize method: {0}", new Object[] {graph.getMethod()}), ex); //$NON-NLS-1$
  }
}
