package com.ellelia.xtest.configuration.api;

import java.util.Properties;

/**
 * A test configuration: a named set of properties that says what an analysis run does.
 */
public interface ITestConfiguration {

  /**
   * Returns the url of this configuration, e.g. <code>builtin://Recommended Rules</code>.
   */
  public String getConfigurationUrl();

  /**
   * Returns the name of this configuration.
   */
  public String getName();

  /**
   * Returns the path of this configuration (the folders it is shown in).
   */
  public String[] getPath();

  /**
   * Returns the properties of this configuration.
   */
  public Properties getProperties();

  /**
   * Returns whether this configuration can be used by this version of the tool.
   */
  public boolean isCompatibleConfig();

}
