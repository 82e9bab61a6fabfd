/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

import java.io.File;
import java.io.IOException;

/** The servers known to the client (read from the client settings file of the user). */
public class ServerList {

  private ServerInfo[] _servers = new ServerInfo[0];

  public static File getDefaultFile() {
    return new File( System.getProperty( "user.home" ), "starteam-servers.xml" );
  }

  /** No client settings exist here, so the list stays empty. */
  public void loadFrom( File file ) throws IOException {
    if( !file.isFile() ) {
      throw new IOException( "No StarTeam server list: " + file );
    }
    _servers = new ServerInfo[0];
  }

  public ServerInfo[] getServers() {
    return _servers;
  }
}
