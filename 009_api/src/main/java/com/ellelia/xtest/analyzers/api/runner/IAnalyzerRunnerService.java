package com.ellelia.xtest.analyzers.api.runner;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.util.List;

/**
 * Represents an external analysis runner 
 * 
 * 
 */
public interface IAnalyzerRunnerService extends IParasoftService
{
  /**
   * The factory gets only the generic service context; run settings reach the runner later,
   * through the IAnalyzerRunnerServiceContext passed to run.
   */
  public interface Factory extends IParasoftServiceFactory<IAnalyzerRunnerService, IParasoftServiceContext> {}
  
  /**
   * Gets a descriptor specifying settings needed to perform external analysis
   * 
   * @return options for the engine
   */
  public EngineDescription getEngineDescription();
  
  /**
   * Runs the engine on the specific code input
   * 
   * @param context context for the run
   * @param toTest a code to run the engine on
   * @param monitor progress monitor
   */
  public void run(IAnalyzerRunnerServiceContext context, List<ITestableInput> toTest, IProgressMonitor monitor);
}
