/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.httpclient;

/** A user name and a password. */
public class UsernamePasswordCredentials implements Credentials {

  private final String _sUser;

  /**
   * The password is dropped here, unlike the SDK class, which keeps it.
   */
  public UsernamePasswordCredentials( String sUser, String sPassword ) {
    _sUser = sUser;
  }

  @Override
  public String toString() {
    return _sUser;
  }
}
