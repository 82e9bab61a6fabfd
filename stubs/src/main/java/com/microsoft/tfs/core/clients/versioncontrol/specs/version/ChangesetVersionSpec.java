/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** The version of a changeset. */
public final class ChangesetVersionSpec extends VersionSpec {

  private final int _changeset;

  public ChangesetVersionSpec( int changeset ) {
    _changeset = changeset;
  }
}
