package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.scontrol.DefaultCredentials;

/**
 * Object holds user credentials to access AccuRev repository.
 */
public class ARRepositoryCredentials extends DefaultCredentials {
  
  /**
   * The password is passed as given, and the recognizer supplies an empty one.
   */
  public ARRepositoryCredentials( String sUser, String sPassword ) {
    super( sUser, sPassword );
  }
  
}
