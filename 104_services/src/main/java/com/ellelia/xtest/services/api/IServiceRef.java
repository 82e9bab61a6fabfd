package com.ellelia.xtest.services.api;

import java.util.Properties;

/**
 * 
 * A reference to a service implementation and its properties.
 * 
 */
public interface IServiceRef<T> {

  /**
   * Obtain a service implementation.
   * 
   * @return A service implementation.
   */
  public T getService();

  /**
   * Obtain this service's property.
   * 
   * @param sPropertyName Name of the property to retrieve.
   * @return This service's property.
   */
  public String getProperty( String sPropertyName );

  /**
   * Obtain this service's properties.
   * 
   * @return This service's properties.
   */
  public Properties getProperties();
}
