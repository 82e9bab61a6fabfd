package com.ellelia.xtest.cpp.api.config;

import com.ellelia.xtest.results.api.IResultsServiceContext;

/**
 * Provides hook allowing verification of Testsuite configuration before actual analysis
 */
public interface ITestConfigValidator {
  /**
   * Runs before analysis starts, so any problem in the configuration can be reported before work
   * begins.
   */
  void validateTestConfiguration(IResultsServiceContext context);
}
