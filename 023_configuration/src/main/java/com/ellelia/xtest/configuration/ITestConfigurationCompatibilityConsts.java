/*
 * Declares the deprecated property keys for a configuration's name, path, parent, tool and version
 * entries, all under one shared prefix; per-tool version keys come from the format below instead.
 */
package com.ellelia.xtest.configuration;

public interface ITestConfigurationCompatibilityConsts
{
  String DEPRECATED_NAME_KEY = "com.ellelia.xtest.checkers.api.config.name";
  String DEPRECATED_PATH_KEY = "com.ellelia.xtest.checkers.api.config.path";
  String DEPRECATED_PARENT_KEY = "com.ellelia.xtest.checkers.api.config.parent";
  String DEPRECATED_TOOL_KEY = "com.ellelia.xtest.checkers.api.config.tool";
  String DEPRECATED_VERSION_KEY = "com.ellelia.xtest.checkers.api.config.version";
  /**
   * A fixed key, unlike the tool versions filled into the format.
   */
  String DEPRECATED_XTEST_VERSION_KEY = "com.ellelia.xtest.checkers.api.config.xtestVersion";
  /**
   * The {0} placeholder is filled per tool, e.g. "abc" gives
   * "com.ellelia.xtest.checkers.api.config.abcVersion".
   */
  String DEPRECATED_TOOL_VERSION_KEY_FMT = "com.ellelia.xtest.checkers.api.config.{0}Version";
}
