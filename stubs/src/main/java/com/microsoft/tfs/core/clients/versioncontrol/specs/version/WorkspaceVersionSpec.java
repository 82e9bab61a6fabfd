/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Workspace;

/** The version that a workspace has. */
public final class WorkspaceVersionSpec extends VersionSpec {

  private final Workspace _workspace;

  public WorkspaceVersionSpec( Workspace workspace ) {
    _workspace = workspace;
  }
}
