package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.scontrol.DefaultCredentials;

/**
 * Repository credentials for Subversion.
 *
 */
public class SVNRepositoryCredentials extends DefaultCredentials {

  /**
   * Creates Subversion repository credentials
   * @param sUser Subversion user name
   * @param sPassword Subversion password
   */
  public SVNRepositoryCredentials(String sUser, String sPassword) {
    super(sUser, sPassword);
  }
}
