/*
 * Extends ITestConfiguration with one extra accessor that returns an error message string.
 */
package com.ellelia.xtest.common.configs;

import com.ellelia.xtest.configuration.api.ITestConfiguration;

/**
 * Lazy loaded test configuration
 */
public interface ILazyTestConfiguration extends ITestConfiguration {

  String getErrorMessage();

}
