package com.ellelia.xtest.configuration.api;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Service context that knows the test configuration of the current run.
 */
public interface ITestConfigurationServiceContext extends IParasoftServiceContext {

  /**
   * Returns the test configuration of the current run.
   */
  public ITestConfiguration getTestConfiguration();

}
