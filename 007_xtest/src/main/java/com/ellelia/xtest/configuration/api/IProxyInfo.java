package com.ellelia.xtest.configuration.api;

/**
 * Proxy connection settings: proxy host and port with optional credentials.
 */
public interface IProxyInfo {

  String getHost();

  /**
   * @return the proxy port, or a non-positive value when not set
   */
  int getPort();

  /**
   * Per isAuthenticated, a given user name is what marks the proxy as requiring authentication.
   */
  String getUsername();

  String getPassword();

  /**
   * @return <code>true</code> if the proxy requires authentication (a user name is given)
   */
  boolean isAuthenticated();
}
