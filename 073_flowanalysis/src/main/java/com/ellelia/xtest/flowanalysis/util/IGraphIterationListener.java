package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;

/**
 * Listener of an iteration over the control flow graphs of testable inputs.
 */
public interface IGraphIterationListener {

  /**
   * @param totalBases number of graphs of the input
   */
  void testableInputStarted( ITestableInput input, int totalBases, IProgressMonitor monitor );

  void testableInputFinished( ITestableInput input, IProgressMonitor monitor );

  /**
   * Called once per graph. GraphsIterator calls only this method.
   */
  void visitGraph( IMethodCfg graph, IProgressMonitor monitor );
}
