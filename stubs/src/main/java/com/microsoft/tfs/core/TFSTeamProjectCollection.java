/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.util.ServerUnavailable;
import com.microsoft.tfs.core.util.TFSUser;

import java.net.URI;

/** A connection to a team project collection. */
public class TFSTeamProjectCollection {

  private final URI _uri;

  /**
   * The credentials are ignored; the real collection authenticates with them.
   */
  public TFSTeamProjectCollection( URI uri, Credentials credentials ) {
    _uri = uri;
  }

  public void ensureAuthenticated() {
    throw ServerUnavailable.error( "connecting to " + _uri );
  }

  public void close() {
  }

  public VersionControlClient getVersionControlClient() {
    return new VersionControlClient( _uri );
  }

  public TFSUser getAuthorizedTFSUser() {
    throw ServerUnavailable.error( "connecting to " + _uri );
  }
}
