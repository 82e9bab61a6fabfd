package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;

import java.util.Properties;

/**
 * Credentials with no data: load ignores its input and every instance equals every other, so
 * hashCode is a constant.
 */
public class CCaseRepositoryCredentials implements IRepositoryCredentials {

  /**
   * {@inheritDoc}
   */
  @Override
  public void load( Properties props ) throws IllegalArgumentException {
    // nothing to load
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Properties toProperties() {
    return new Properties();
  }

  /**
   * Equals the specified object if it is managed by the same provider.
   */
  @Override
  public boolean equals( Object obj ) {
    return (obj instanceof CCaseRepositoryCredentials);
  }

  @Override
  public int hashCode() {
    return 1;
  }

  
  
}
