package com.ellelia.xtest.common.preferences;

/**
 * Told when the active test configuration changes.
 */
public interface IConfigurationListener {

  /**
   * @param tcNewPath location of the new active test configuration
   * @param tcOldPath location of the former one
   */
  void testConfigurationChanged(String tcNewPath, String tcOldPath);
}
