/*
 * Serena credentials: a user name and password passed unchanged to DefaultCredentials, with no
 * added behavior.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.scontrol.DefaultCredentials;

/**
 * Provides Serena specific credentials.
 */
public class SDRepositoryCredentials extends DefaultCredentials {

  public SDRepositoryCredentials( String sUser, String sPassword ) {
    super( sUser, sPassword );
  }

}
