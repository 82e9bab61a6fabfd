/*
 * Represents git credentials that carry no data: load reads nothing and toProperties returns a new
 * empty Properties each time.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;

import java.util.Properties;

/**
 * Git repository credentials.
 */
public class GitRepositoryCredentials implements IRepositoryCredentials {

  public void load( Properties props ) throws IllegalArgumentException {}

  //--------------------------------------------------------------------------

  /**
   * @see com.ellelia.xtest.scontrol.api.IRepositoryCredentials#toProperties()
   */
  public Properties toProperties() {
    return new Properties();
  }

  //--------------------------------------------------------------------------

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    // Every instance equals every other instance, so hashCode returns a constant to stay
    // consistent with equals.
    return obj instanceof GitRepositoryCredentials;
  }

  //--------------------------------------------------------------------------

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return 1;
  }
}
