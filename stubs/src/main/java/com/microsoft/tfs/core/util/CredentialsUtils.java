/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.util;

/** Credential helpers. */
public class CredentialsUtils {

  /** The credentials of the logged-in user need the native part of the SDK, which is not here. */
  public static boolean supportsDefaultCredentials() {
    return false;
  }
}
