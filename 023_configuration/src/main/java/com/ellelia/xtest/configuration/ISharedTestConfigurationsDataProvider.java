package com.ellelia.xtest.configuration;

import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;

/**
 * Adds server connection state and the active shared configurations to the configuration provider
 * contract.
 */
public interface ISharedTestConfigurationsDataProvider
  extends ITestConfigurationDataProvider
{
  public static final String GLOBAL_CONFIG_PROPERTY_NAME = "global";

  /**
   * Derived from the base name, giving "global.multitool"; renaming GLOBAL_CONFIG_PROPERTY_NAME
   * renames both keys.
   */
  public static final String MULTITOOL_GLOBAL_CONFIG_PROPERTY_NAME = GLOBAL_CONFIG_PROPERTY_NAME + ".multitool";

  /**
   * Answer whether the DTP connection is available.
   *
   * @param bForceCheck boolean value for whether to force a retest (true) or return the previously-tested value (false)
   * @return boolean value for whether DTP is available
   */
  boolean isAvailable( boolean bForceCheck );

  /**
   * Refresh the cached configuration.
   */
  void refresh();

  /**
   * @return active shared configuration or null if not defined.
   */
  String getActiveSharedConfigurationUrl();

  /**
   * @return active multi tool shared configuration or null if not defined.
   */
  String getActiveMultiToolSharedConfigurationUrl();

  /**
   * @return host name of the DTP server to which this instance is connected
   */
  String getSharedHost();

  /**
   * @return port number on which DTP server to which this instance is connected listens
   */
  int getSharedPort();

  /**
   * @return name of the user on the DTP server to which this instance is connected
   */
  String getSharedUserName();

}
