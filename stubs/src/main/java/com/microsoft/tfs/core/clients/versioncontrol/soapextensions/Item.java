/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** An item of the server. Items only come from a server. */
public class Item {

  private Item() {
  }

  public ItemType getItemType() {
    return ItemType.ANY;
  }

  public int getDeletionID() {
    return 0;
  }

  public String getServerItem() {
    return null;
  }

  public int getChangeSetID() {
    return 0;
  }
}
