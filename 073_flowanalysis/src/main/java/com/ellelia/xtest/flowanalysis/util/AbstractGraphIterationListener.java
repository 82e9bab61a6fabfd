package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;

/**
 * Helper class for {@link IGraphIterationListener} implementations. Empty class just to satisfy
 * {@link IGraphIterationListener} interface contract.
 */
public abstract class AbstractGraphIterationListener implements IGraphIterationListener
{
  /**
   * Subclasses override only the callbacks they need.
   */
  protected AbstractGraphIterationListener()
  {
  }

  /**
   * Does nothing.
   */
  @Override
  public void testableInputStarted( ITestableInput input, int totalBases, IProgressMonitor monitor )
  {
  }

  /**
   * Does nothing.
   */
  @Override
  public void testableInputFinished( ITestableInput input, IProgressMonitor monitor )
  {
  }

  /**
   * Does nothing.
   */
  @Override
  public void visitGraph( IMethodCfg graph, IProgressMonitor monitor )
  {
  }
}
