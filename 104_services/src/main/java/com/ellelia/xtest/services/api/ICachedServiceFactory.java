package com.ellelia.xtest.services.api;

/**
 * 
 * A factory that creates services that can be cached. Services created by such a factory require a
 * separate disposal call.
 * 
 */
public interface ICachedServiceFactory<T extends IParasoftService, C extends IParasoftServiceContext> extends IParasoftServiceFactory<T, C> {

  /**
   * Disposes a service associated with a given context.
   */
  public void disposeService( C context );
}
