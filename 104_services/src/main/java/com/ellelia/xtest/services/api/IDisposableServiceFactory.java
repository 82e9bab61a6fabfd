package com.ellelia.xtest.services.api;

/**
 * Extends {@code IParasoftServiceFactory} to allow factories to specify
 * additional actions to take when a service is dropped.
 *
 * @api
 *
 * @param <T>
 *            {@code IParasoftService} implementation type.
 * @param <C>
 *            {@code IParasoftServiceContext} implementation type.
 */
public interface IDisposableServiceFactory<T extends IParasoftService, C extends IParasoftServiceContext> extends IParasoftServiceFactory<T, C> {

  /**
   * Performs any required execution in advance of the context associated with
   * the service being dropped.
   *
   * @param context_p
   *            {@link IParasoftServiceContext}.
   */
  abstract void disposeService( C context_p );

}
