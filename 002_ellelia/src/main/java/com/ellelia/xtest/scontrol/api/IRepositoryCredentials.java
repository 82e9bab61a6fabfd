package com.ellelia.xtest.scontrol.api;

import java.util.Properties;

/**
 * Credentials used to connect to a source control repository.
 */
public interface IRepositoryCredentials {

  /**
   * Reads the credentials from the given properties.
   * @throws IllegalArgumentException (usually {@link IllegalKeysException}) when required keys are missing
   */
  void load( Properties props ) throws IllegalArgumentException;

  /**
   * @return the credentials as properties, readable by {@link #load(Properties)}
   */
  Properties toProperties();
}
