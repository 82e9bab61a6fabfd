/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** An item with its workspace state. Items only come from a server. */
public class ExtendedItem {

  private ExtendedItem() {
  }

  public ItemType getItemType() {
    return ItemType.ANY;
  }

  public ChangeType getPendingChange() {
    return ChangeType.NONE;
  }

  public String getLocalItem() {
    return null;
  }

  public String getSourceServerItem() {
    return null;
  }

  public int getDeletionID() {
    return 0;
  }

  public int getLocalVersion() {
    return 0;
  }

  public int getLatestVersion() {
    return 0;
  }
}
