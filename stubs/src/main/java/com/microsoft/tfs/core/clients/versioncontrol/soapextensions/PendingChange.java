/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** A pending change. Pending changes only come from a server. */
public class PendingChange {

  private PendingChange() {
  }

  public ChangeType getChangeType() {
    return ChangeType.NONE;
  }

  public byte[] getHashValue() {
    return null;
  }
}
