package com.ellelia.xtest.analyzers.api.runner;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.util.Properties;

/**
 * Defines a context for the engine runner
 * 
 * 
 */
public interface IAnalyzerRunnerServiceContext extends ITestConfigurationServiceContext
{
  /**
   * System properties for the engine run, on top of the test configuration context this interface
   * extends.
   */
  public Properties getEngineSystemProperties();
}
