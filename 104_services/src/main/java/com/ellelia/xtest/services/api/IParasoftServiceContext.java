package com.ellelia.xtest.services.api;

import java.util.Properties;

/**
 * 
 * An interface used to provide circumstantial information about a service invocation.
 * 
 */
public interface IParasoftServiceContext {

  /**
   * Returns a set of preferences to consider when locating the service implementation.
   * 
   * @return A set of preferences to consider when locating the service implementation.
   */
  public Properties getPreferences();
}
