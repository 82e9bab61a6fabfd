package com.ellelia.xtest.services.api;

/**
 * 
 * A callback interface that defines methods to perform clean-up operations during shutdown.
 * 
 */
public interface IParasoftServiceWithShutdown extends IParasoftService {

  /**
   * Called to perform the cleanup work at the beginning of shutdown.
   */
  public void shutdown();

  /**
   * Called at the end of shutdown.
   */
  public void postShutdown();
}
