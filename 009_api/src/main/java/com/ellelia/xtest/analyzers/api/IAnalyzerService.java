package com.ellelia.xtest.analyzers.api;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Service providing access to a specific Parasoft Test analyzer.
 */
public interface IAnalyzerService extends IParasoftService
{
  /**
   * Factory for creating the service.
   */
  public interface Factory extends IParasoftServiceFactory<IAnalyzerService, IParasoftServiceContext>
  {
  }

  /**
   * Performs attach to all testable inputs.
   *
   * @param context testable inputs to analyze
   * @param resultsContext results service context
   * @param pm a progress monitor to check for a cancellation of the analysis
   * @return a collection of results provided by this analyzer
   */
  public Iterable<IResult> attachAnalyzer( Iterable<ITestableInput> context, IResultsServiceContext resultsContext, IProgressMonitor pm );


  /**
   * Checks if the analysis is enabled for the given test configuration.
   * @param configCxt test configuration service context
   * @param console  a console to write any informative message
   * @return <code>true</code> if analysis is enabled
   */
  public boolean isEnabled( ITestConfigurationServiceContext configCxt, IConsole console );

  /**
   * Returns information about this analyzer.
   */
  public IAnalyzerInfo getAnalyzerInfo();
}
