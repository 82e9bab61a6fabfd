/*
 * Credentials for a local CVS root, with an empty user and no password. Loading ignores its input,
 * and exporting gives an empty property set.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import java.util.Properties;

/**
 * <p> Credentials for local CVS repository. </p>
 */
public class CVSLocalRepositoryCredentials extends CVSRepositoryCredentials {

  CVSLocalRepositoryCredentials()
  {
    super( "" );
  }

  public void load( Properties properties )
    throws IllegalArgumentException
  {
  }

  public Properties toProperties()
  {
    return new Properties();
  }

}
