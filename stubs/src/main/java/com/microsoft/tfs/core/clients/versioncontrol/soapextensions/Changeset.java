/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import java.util.Calendar;

/** A changeset. Changesets only come from a server. */
public class Changeset {

  private Changeset() {
  }

  public int getChangesetID() {
    return 0;
  }

  public String getOwner() {
    return null;
  }

  public String getComment() {
    return null;
  }

  /**
   * Current time here, not the check-in date.
   */
  public Calendar getDate() {
    return Calendar.getInstance();
  }

  public Change[] getChanges() {
    return new Change[0];
  }
}
