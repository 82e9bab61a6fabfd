package com.ellelia.xtest.common.preferences;

/**
 * Told when a test configuration file is renamed.
 */
public interface IConfigurationListener {

  /**
   * @param tcNewPath new location of the test configuration file
   * @param tcOldPath former location of the file
   */
  void testConfigurationChanged(String tcNewPath, String tcOldPath);
}
