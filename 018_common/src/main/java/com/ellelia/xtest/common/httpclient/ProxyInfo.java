package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.configuration.api.IProxyInfo;

/**
 * Proxy host and port, with the user and password if the proxy asks for them.
 */
public class ProxyInfo implements IProxyInfo {

  private final String _sHost;
  private final int _port;
  private final String _sUsername;
  private final String _sPassword;

  /**
   * No user and no password, so isAuthenticated is false.
   */
  public ProxyInfo( String sHost, int port ) {
    this( sHost, port, null, null );
  }

  public ProxyInfo( String sHost, int port, String sUsername, String sPassword ) {
    _sHost = sHost;
    _port = port;
    _sUsername = sUsername;
    _sPassword = sPassword;
  }

  @Override
  public String getHost() {
    return _sHost;
  }

  @Override
  public int getPort() {
    return _port;
  }

  @Override
  public String getUsername() {
    return _sUsername;
  }

  @Override
  public String getPassword() {
    return _sPassword;
  }

  /**
   * @return whether a user name is set
   */
  @Override
  public boolean isAuthenticated() {
    // An empty user name counts as none. The password is not checked, so a password without a user
    // is ignored here.
    return (_sUsername != null) && !_sUsername.isEmpty();
  }

  @Override
  public String toString() {
    // The password never appears in the text, for example "proxy:8080 (user u)".
    return _sHost + ':' + _port + (isAuthenticated() ? " (user " + _sUsername + ')' : "");
  }
}
