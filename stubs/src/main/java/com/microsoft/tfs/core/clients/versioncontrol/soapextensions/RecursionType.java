/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** How deep a query goes. */
public final class RecursionType {

  public static final RecursionType NONE = new RecursionType();
  public static final RecursionType ONE_LEVEL = new RecursionType();
  public static final RecursionType FULL = new RecursionType();

  private RecursionType() {
  }
}
