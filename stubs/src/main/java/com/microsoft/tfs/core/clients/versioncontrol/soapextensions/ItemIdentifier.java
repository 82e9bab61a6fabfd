/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Identifies an item by its server path. */
public class ItemIdentifier {

  private final String _sItem;

  public ItemIdentifier( String sItem ) {
    _sItem = sItem;
  }

  public String getItem() {
    return _sItem;
  }
}
