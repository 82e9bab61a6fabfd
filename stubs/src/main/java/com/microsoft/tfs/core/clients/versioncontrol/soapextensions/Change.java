/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** A change of a changeset. Changes only come from a server. */
public class Change {

  private Change() {
  }

  public Item getItem() {
    return null;
  }

  public ChangeType getChangeType() {
    return ChangeType.NONE;
  }
}
