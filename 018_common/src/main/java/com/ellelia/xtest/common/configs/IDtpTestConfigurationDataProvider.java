package com.ellelia.xtest.common.configs;

import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;

import java.net.URL;

/**
 * Extended interface of ITestConfigurationDataProvider that provides additional
 * information that is available when configuration is provided by Development Testing Platform.
 */
public interface IDtpTestConfigurationDataProvider extends ITestConfigurationDataProvider {

  /**
   * Returns url of configurations edit page in DTP UI.
   */
  public URL getConfigurationEditUrl(String sConfigUrl);

  /**
   * Looks up cached information for one configuration id. updateConfigInfos refreshes what this
   * returns.
   */
  public ConfigInfo getConfigurationInfo(String sConfigurationId);

  public void updateConfigInfos();

  /**
   * Indicates whether the specified engine is supported by this provider.
   */
  public boolean isEngineSupported(String sEngineId);

  /**
   * Indicates whether Dtp is connected.
   */
  public boolean isDtpConnected();

}
