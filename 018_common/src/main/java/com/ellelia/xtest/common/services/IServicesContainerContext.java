package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.Key_2;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Service container is an interface helping to provide a central place for all 
 * services used within a context.
 * 
 * Services created for the context can be stored in the container under a key
 * related to the creating factory, and retrieved or removed later.
 */
public interface IServicesContainerContext extends IParasoftServiceContext {

  /**
   * Get a stored service
   * @param key unique key of a service related to a factory 
   * @return the stored service or null
   */
  <T extends IParasoftService> T getService( Key_2<T> key ); 
  
  /**
   * Put a stored service
   * @param key unique key of a service related to a factory 
   */
  <T extends IParasoftService> void putService( Key_2<T> key, T service );
  
  /**
   * Remove a stored service
   * @param key unique key of a service related to a factory
   * @return a previously stored service or null
   */
  <T extends IParasoftService> T removeService( Key_2<T> key );
}
