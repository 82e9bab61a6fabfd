/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchObject;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemIdentifier;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Workspace;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;
import com.microsoft.tfs.core.util.ServerUnavailable;

import java.io.OutputStream;
import java.net.URI;

/** Version control calls to the server. */
public class VersionControlClient {

  private final URI _uri;

  public VersionControlClient( URI uri ) {
    _uri = uri;
  }

  public Workspace tryGetWorkspace( String sLocalPath ) {
    throw ServerUnavailable.error( "reading the workspace of " + sLocalPath + " from " + _uri );
  }

  public ItemSet getItems( String sPath, VersionSpec version, RecursionType recursion ) {
    throw ServerUnavailable.error( "reading items from " + _uri );
  }

  public Changeset[] queryHistory( String sPath, VersionSpec version, RecursionType recursion, VersionSpec from,
                                   VersionSpec to, boolean bIncludeChanges ) {
    throw ServerUnavailable.error( "reading history from " + _uri );
  }

  public Item getItem( String sPath, VersionSpec version ) {
    throw ServerUnavailable.error( "reading items from " + _uri );
  }

  public Changeset[] getMergeCandidates( String sSourcePath, String sTargetPath, RecursionType recursion ) {
    throw ServerUnavailable.error( "reading merge candidates from " + _uri );
  }

  public BranchObject[] queryBranchObjects( ItemIdentifier item, RecursionType recursion ) {
    throw ServerUnavailable.error( "reading branches from " + _uri );
  }

  public void downloadFileToStream( String sPath, VersionSpec version, OutputStream out ) {
    throw ServerUnavailable.error( "downloading " + sPath + " from " + _uri );
  }
}
