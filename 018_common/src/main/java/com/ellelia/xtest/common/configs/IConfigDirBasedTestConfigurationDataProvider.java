package com.ellelia.xtest.common.configs;

import java.io.File;

/**
 * Optional provider capability for keeping one directory per test configuration.
 */
public interface IConfigDirBasedTestConfigurationDataProvider {

  /**
   * If provider is able to have separate directories for each test configuration,
   * returns path to config of given configuration.
   * Returns null otherwise.
   */
  File getConfigDir();

}
