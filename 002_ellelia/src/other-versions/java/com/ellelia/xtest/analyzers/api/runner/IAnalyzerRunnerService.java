package com.ellelia.xtest.analyzers.api.runner;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.util.List;

/**
 * Analyzer being called during configuration execution.
 */
public interface IAnalyzerRunnerService extends IParasoftService
{
  /**
   * Returns information about the analyzer.
   * @return information about the analyzer
   */
  EngineDescription getEngineDescription();

  /**
   * Executes analyzer on the testable input.
   */
  void run(ITestConfigurationServiceContext context, List<ITestableInput> inputList, IProgressMonitor progressMonitor);

  /** Factory instantiating the service. */
  public interface Factory extends IParasoftServiceFactory<IAnalyzerRunnerService,IParasoftServiceContext> {}
}
