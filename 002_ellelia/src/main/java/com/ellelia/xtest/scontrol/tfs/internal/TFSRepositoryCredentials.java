package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.scontrol.DefaultCredentials;

/**
 * Credentials of a Team Foundation Server repository (user and password). Without a user the
 * credentials of the logged-in user are used where the platform supports them.
 */
public class TFSRepositoryCredentials extends DefaultCredentials {

  public TFSRepositoryCredentials() {
    // Both values start empty, the no-user case the class comment describes.
    super( "", "" ); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
