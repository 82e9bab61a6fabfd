/*
 * Enumerates connection outcomes as four shared constants. The private constructor and final class
 * stop callers from creating others, and toString returns each constant's short label.
 */
package com.ellelia.xtest.common.connect;

public final class ConnectionResult {

  public static final ConnectionResult SUCCESS = new ConnectionResult("ok");
  public static final ConnectionResult FAILURE = new ConnectionResult("failed");
  public static final ConnectionResult TIMEOUT = new ConnectionResult("timeout");
  public static final ConnectionResult CANCELED = new ConnectionResult("canceled");

  private String _sValue = null;

  private ConnectionResult(String sValue) {
    _sValue = sValue;
  }

  @Override
  public String toString() {
    return _sValue;
  }
}
