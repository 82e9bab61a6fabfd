/*
 * Defers building a test configuration until its content is needed. Name and URL come straight
 * from the ConfigInfo, and so does the path when present. Properties, compatibility and a missing
 * path come from the configuration the callable returns. A non-null result is cached. A failing
 * callable is logged and retried on the next access, and empty defaults are returned meanwhile.
 */
package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.ILazyTestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfiguration;

import java.util.Properties;
import java.util.concurrent.Callable;

public class LazyTestConfiguration implements ILazyTestConfiguration {

  private final ConfigInfo _configInfo;
  private final Callable<ITestConfiguration> _callable;
  /**
   * Stays null until the callable returns a configuration; read and set only inside synchronized
   * getConfig.
   */
  private ITestConfiguration _config;

  public LazyTestConfiguration( ConfigInfo configInfo, Callable<ITestConfiguration> callable ) {
    _configInfo = configInfo;
    _callable = callable;
    _config = null;
  }

  @Override
  public String getName() {
    return _configInfo.getName();
  }

  @Override
  public String getConfigurationUrl() {
    return _configInfo.getUrl();
  }

  @Override
  public String[] getPath() {
    String[] asPath = _configInfo.getPath();
    if( asPath != null ) {
      return asPath;
    }
    ITestConfiguration config = getConfig();
    if( config != null ) {
      return config.getPath();
    }
    // Empty rather than null when neither the info nor a loaded configuration has a path.
    return new String[] { };
  }

  @Override
  public boolean isCompatibleConfig() {
    ITestConfiguration config = getConfig();
    if( config != null ) {
      return config.isCompatibleConfig();
    }
    // A configuration that cannot be loaded counts as compatible.
    return true;
  }

  @Override
  public Properties getProperties() {
    ITestConfiguration config = getConfig();
    if( config != null ) {
      return config.getProperties();
    }
    return new Properties();
  }

  public String getErrorMessage() {
    return _configInfo.getErrorMessage();
  }

  protected synchronized ITestConfiguration getConfig() {
    if( _config == null ) {
      try {
        _config = _callable.call();
      } catch( Exception e ) {
        Logger.getLogger().error( e );
      }
    }
    return _config;
  }

}
