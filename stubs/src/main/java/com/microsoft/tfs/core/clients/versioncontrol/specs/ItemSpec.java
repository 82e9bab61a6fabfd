/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.specs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;

/** A path with the recursion of a query. */
public class ItemSpec {

  private final String _sItem;
  private final RecursionType _recursion;

  public ItemSpec( String sItem, RecursionType recursion ) {
    _sItem = sItem;
    _recursion = recursion;
  }
}
