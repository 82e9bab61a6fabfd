package com.ellelia.xtest.results.api;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

/**
 * Service context of an analysis run: it knows the test configuration and collects the setup
 * problems met during the run.
 */
public interface IResultsServiceContext extends ITestConfigurationServiceContext {

  /**
   * Reports a setup problem.
   * 
   * @param result the setup problem
   */
  public void reportSetupResult( ISetupResult result );

}
