/*
 * Immutable value describing a test configuration by URL, name, optional path and optional error
 * message. It is built directly or copied from an ITestConfiguration. Equality compares only URL
 * and name, so two infos that differ only in path or error message are equal.
 */
package com.ellelia.xtest.common.configs;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.configuration.api.ITestConfiguration;

public class ConfigInfo {

  private final String   _sUrl;
  private final String   _sName;
  private final String[] _asPath;
  private final String   _sErrorMessage;

  public ConfigInfo(String sUrl, String sName) {
    this(sUrl, sName, null, null);
  }

  public ConfigInfo(String sUrl, String sName, String[] asPath, String sErrorMessage) {
    _sUrl = sUrl;
    _sName = sName;
    _asPath = asPath;
    _sErrorMessage = sErrorMessage;
  }

  public ConfigInfo(ITestConfiguration config) {
    // Copies URL, name and path from the configuration; the error message stays null.
    this(config.getConfigurationUrl(), config.getName(), config.getPath(), null);
  }

  public String getName() {
    return _sName;
  }

  public String getUrl() {
    return _sUrl;
  }

  public String[] getPath() {
    return _asPath;
  }

  public String getErrorMessage() {
    return _sErrorMessage;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ConfigInfo)) {
      return false;
    }
    ConfigInfo info = (ConfigInfo)obj;
    if (!UObject.equals(info._sUrl, _sUrl)) {
      return false;
    }
    return UObject.equals(info._sName, _sName);
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, so infos that are equal also produce
    // equal hashes.
    return (_sName.hashCode() * 31 + _sUrl.hashCode());
  }

  @Override
  public String toString() {
    return "ConfigInfo [_sUrl=" + _sUrl + ']';
  }

  /**
   * Shared placeholder built through the two-argument constructor, so its path and error message
   * are null.
   */
  public static final ConfigInfo EMPTY = new ConfigInfo("none", "");
}
