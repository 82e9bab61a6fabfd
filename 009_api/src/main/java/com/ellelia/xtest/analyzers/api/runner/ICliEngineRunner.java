package com.ellelia.xtest.analyzers.api.runner;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

/**
 * Runs an external analyzer from command-line style arguments, with no list of testable inputs.
 */
public interface ICliEngineRunner
{
  /**
   * Gets engine name
   * @return engine name
   */
  public String getName();
  
  /**
   * Runs the external analyzer
   * 
   * @param configContext test configuration context for the engine
   * @param args command line arguments holding options
   * @param m progress monitor
   */
  public void performRun(ITestConfigurationServiceContext configContext, String [] args, IProgressMonitor m);
}
