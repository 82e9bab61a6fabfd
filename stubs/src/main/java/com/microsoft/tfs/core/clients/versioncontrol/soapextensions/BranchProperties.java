/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The properties of a branch. */
public class BranchProperties {

  private final ItemIdentifier _rootItem;

  BranchProperties( ItemIdentifier rootItem ) {
    _rootItem = rootItem;
  }

  public ItemIdentifier getRootItem() {
    return _rootItem;
  }
}
