package com.ellelia.xtest.common.services;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Represents a Parasoft service which implements a dispose() method to help perform
 * disposing the service in a safe way. 
 */
public interface IParasoftServiceWithDispose extends IParasoftService{
  
  /**
   * This method should perform dispose of the service. 
   * It is invoked by the caching service factory when the service is removed.
   */
  void dispose();
}
