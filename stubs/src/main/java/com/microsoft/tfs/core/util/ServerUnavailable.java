/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.util;

/** The failure of every call that needs a server. */
public final class ServerUnavailable {

  private ServerUnavailable() {
  }

  public static RuntimeException error( String sWhat ) {
    return new IllegalStateException( "TFS: " + sWhat + " failed: connection refused (no Team Foundation Server is available)" );
  }
}
