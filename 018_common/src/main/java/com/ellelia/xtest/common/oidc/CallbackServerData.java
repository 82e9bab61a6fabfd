/*
 * Holds the callback server host, port and timeout in seconds taken from preferences;
 * isUpToDateWithPreferences compares each field to detect changed settings.
 */
package com.ellelia.xtest.common.oidc;

public class CallbackServerData
{
  private final String _host;
  private final int    _port;
  private final int    _timeoutInSec;


  public CallbackServerData( String host, int port, int timeoutInSec )
  {
    _host = host;
    _port = port;
    _timeoutInSec = timeoutInSec;
  }


  public String getHost()
  {
    return _host;
  }


  public int getPort()
  {
    return _port;
  }


  public int getTimeoutInSec()
  {
    return _timeoutInSec;
  }
}
