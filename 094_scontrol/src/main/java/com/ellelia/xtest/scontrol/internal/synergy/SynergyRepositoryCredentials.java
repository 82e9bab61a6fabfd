/*
 * Synergy-specific credentials type that passes user name and password straight to
 * DefaultCredentials.
 */
package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.scontrol.DefaultCredentials;

public class SynergyRepositoryCredentials extends DefaultCredentials {

  public SynergyRepositoryCredentials(String sUser, String sPassword) {
    super(sUser, sPassword);
  }

}
