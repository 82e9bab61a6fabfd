package com.ellelia.xtest.common.connect;

/**
 * A class with methods which are arranged for checking connection.
 */
public interface IConnectionChecker {

  /**
   * Checks connection between specified host and port.
   *
   * @param params {@link ConnectionParameters} - host and port
   * @return true if the connection is established, false otherwise
   */
  public boolean checkConnection(ConnectionParameters params);

}
