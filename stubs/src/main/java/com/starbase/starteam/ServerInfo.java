/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

/** Connection data of a server, as stored in the server list of a client. */
public class ServerInfo {

  private final String _sHost;
  private final int _port;
  private final boolean _bCompression;

  ServerInfo( String sHost, int port, boolean bCompression ) {
    _sHost = sHost;
    _port = port;
    _bCompression = bCompression;
  }

  public String getHost() {
    return _sHost;
  }

  int getPort() {
    return _port;
  }

  public String getEndpoint() {
    return String.valueOf( _port );
  }

  public boolean isCompression() {
    return _bCompression;
  }
}
