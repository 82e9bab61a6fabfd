package com.ellelia.xtest.services.api;

/**
 * 
 * Defines the interface for a service factory.
 * 
 */
public interface IParasoftServiceFactory<T extends IParasoftService, C extends IParasoftServiceContext> {

  /**
   * Obtain a service implementation from the factory.
   * 
   * @return A service implementation from the factory.
   */
  public T getService( C context );
}
