/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

import com.starbase.starteam.vts.comm.EncryptionAlgorithm;
import com.starbase.util.GUID;

/** A StarTeam server. */
public class Server {

  private final String _sAddress;
  private final int _port;

  /**
   * Encryption and compression are ignored here, unlike the SDK, which applies them to the
   * connection.
   */
  public Server( String sAddress, int port, EncryptionAlgorithm encryption, boolean bCompression ) {
    _sAddress = sAddress;
    _port = port;
  }

  public Server( ServerInfo info ) {
    this( info.getHost(), info.getPort(), EncryptionAlgorithm.NULL, info.isCompression() );
  }

  public void connect() {
    throw ServerUnavailable.error( "connecting to " + _sAddress + ":" + _port );
  }

  public void disconnect() {
  }

  public boolean isLoggedOn() {
    return false;
  }

  public void logOn( String sUser, String sPassword ) {
    throw ServerUnavailable.error( "logging on to " + _sAddress + ":" + _port );
  }

  public Project[] getProjects() {
    throw ServerUnavailable.error( "listing projects" );
  }

  public String getAddress() {
    return _sAddress;
  }

  public int getPort() {
    return _port;
  }

  public GUID getRepositoryID() {
    throw ServerUnavailable.error( "reading the repository id" );
  }

  public ServerAdministration getAdministration() {
    throw ServerUnavailable.error( "server administration" );
  }

  public User getUser( int userId ) {
    throw ServerUnavailable.error( "reading users" );
  }

  @Override
  public String toString() {
    return _sAddress + ":" + _port;
  }
}
