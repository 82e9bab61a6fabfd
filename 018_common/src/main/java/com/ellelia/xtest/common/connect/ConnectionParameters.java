package com.ellelia.xtest.common.connect;

/**
 * Holder connections' parameters (currently holds only port and host).
 */
public final class ConnectionParameters {

  private String _sHost = null;
  private int _port = 0;

  public static final int MIN_PORT_NUMBER = 0;
  public static final int MAX_PORT_NUMBER = 65535;
  private static final int _DEFAULT_PORT_NUMBER = MIN_PORT_NUMBER;

  /**
   * Creates instance of connection parameters with specified host and port.
   *
   * @param sHost host name
   * @param port host port
   */
  public ConnectionParameters(String sHost, int port) {
    _sHost = sHost;
    // Out-of-range ports are silently replaced by 0, never rejected.
    if (isValidPortNumber(port)) {
      _port = port;
    } else {
      _port = _DEFAULT_PORT_NUMBER;
    }
  }

  public int getPort() {
    return _port;
  }

  public String getHost() {
    return _sHost;
  }

  /**
   * Returns host and port as url.
   *
   * @return {@link String} host + ":" + port
   */
  public String toUrl() {
    // Example: host "localhost" and port 8080 give "localhost:8080". A null host gives
    // "null:8080".
    return new StringBuilder().append(getHost()).append(':').append(getPort()).toString();
  }

  @Override
  public String toString() {
    return new StringBuilder().append('[').append(toUrl()).append(']').toString();
  }

  public static boolean isValidPortNumber(int port) {
    return port >= MIN_PORT_NUMBER && port <= MAX_PORT_NUMBER;
  }
}
