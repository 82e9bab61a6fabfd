/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;
import com.microsoft.tfs.core.util.ServerUnavailable;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** This computer and the workspaces cached on it. No workspace has been cached here. */
public class Workstation {

  private Workstation() {
  }

  /**
   * The provider is ignored; the real one locates the workspace cache.
   */
  public static Workstation getCurrent( PersistenceStoreProvider provider ) {
    return new Workstation();
  }

  /** @return the cached workspace that maps the path, or null */
  public WorkspaceInfo getLocalWorkspaceInfo( String sLocalPath ) {
    return null;
  }

  public void updateWorkspaceInfoCache( VersionControlClient client, String sOwner ) {
    throw ServerUnavailable.error( "reading the workspaces" );
  }

  public String getName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    }
    catch( UnknownHostException e ) {
      return "localhost";
    }
  }
}
