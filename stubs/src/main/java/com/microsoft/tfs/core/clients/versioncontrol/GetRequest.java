/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

/** What a get brings to the workspace. */
public class GetRequest {

  private final ItemSpec _itemSpec;
  private final VersionSpec _versionSpec;

  public GetRequest( ItemSpec itemSpec, VersionSpec versionSpec ) {
    _itemSpec = itemSpec;
    _versionSpec = versionSpec;
  }
}
