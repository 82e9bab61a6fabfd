/*
 * Keeps the services of one context in a synchronized map keyed by Key_2, so that
 * AbstractCachedServiceFactory can store one service per factory key and later find or remove it.
 * Each single get, put or remove is atomic, but a get followed by a put is not.
 */
package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.Key_2;
import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of Container which protects services by synchronization.
 */
public abstract class DefaultServicesContainer implements IServicesContainerContext {

  //
  // Fields
  //

  /** Services container */
  private final Map<Key_2<? extends IParasoftService>, IParasoftService> _services = Collections
      .synchronizedMap( new HashMap<Key_2<? extends IParasoftService>, IParasoftService>() );

  //
  // Constructor
  //

  /** Default constructor */
  protected DefaultServicesContainer() {
    super();
  }

  //
  // Container implementation
  //

  @SuppressWarnings( "unchecked" )
  public <T extends IParasoftService> T getService( Key_2<T> key ) {
    // Returns null when nothing is stored under key; a put under an equal key replaces the earlier
    // service.
    return (T)_services.get( key );
  }

  public <T extends IParasoftService> void putService( Key_2<T> key, T service ) {
    _services.put( key, service );
  }

  @SuppressWarnings( "unchecked" )
  public <T extends IParasoftService> T removeService( Key_2<T> key ) {
    return (T)_services.remove( key );
  }

  /**
   * Clear services
   */
  protected void clearServices() {
    _services.clear();
  }
}
