/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Which items a query gives by their deleted state. */
public final class DeletedState {

  public static final DeletedState NON_DELETED = new DeletedState();
  public static final DeletedState DELETED = new DeletedState();
  public static final DeletedState ANY = new DeletedState();

  private DeletedState() {
  }
}
