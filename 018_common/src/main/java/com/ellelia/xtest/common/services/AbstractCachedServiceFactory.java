package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.Key_2;
import com.ellelia.xtest.services.api.ICachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Abstract service factory which keeps created services cached.
 * If the incoming context is an IServicesContainerContext, the created service is stored
 * in that container; otherwise it is kept in an internal cache keyed by the context and
 * reused for the next call of getService() with the same context.
 * Services implementing IParasoftServiceWithDispose are disposed when they are removed.
 */
public abstract class AbstractCachedServiceFactory<T extends IParasoftService, C extends IParasoftServiceContext> 
                                                                           implements ICachedServiceFactory<T, C> {

  /** 
   * Internal cache - created services are added here and removed from this collection
   * when you call disposeService() method.
   */
  private final Map<C,T> _cache = new HashMap<C,T>();
  /**
   * The set of created child services, held in weak references so that they can be
   * garbage collected once no longer referenced elsewhere.
   */
  private final Set<WeakReference<T>> _childServices = new HashSet<WeakReference<T>>();


  //
  // API
  //

  /**
   * Responsibilities:
   * Find a service from internal cache or IServicesContainerContext if context is an instance 
   * of IServicesContainerContext or from the internal mapping and call createService() in order 
   * to create the new one.
   * 
   *  @see com.ellelia.xtest.services.api.IParasoftServiceFactory#getService(IParasoftServiceContext)
   */
  @SuppressWarnings("unchecked")
  public T getService( C context ){
    // A container context keeps its own service under the factory key, so the internal cache is
    // bypassed and each container gets its own instance.
    if ( context instanceof IServicesContainerContext ) {
      IServicesContainerContext scc = (IServicesContainerContext)context;
      return getFromContainer( scc, context );
    }
    return getFromInternalCache( context );
  }

  /**
   * Responsibilities:
   * Dispose service from internal cache or IServicesContainerContext if context is an 
   * instance of IServicesContainerContext.
   * 
   * @see com.ellelia.xtest.services.api.IParasoftServiceFactory#disposeService(IParasoftServiceContext)
   */
  @SuppressWarnings("unchecked")
  public void disposeService( C context ) {

    // A container context is also checked against the internal cache, because the same context
    // could have been cached before it was treated as a container.
    if ( context instanceof IServicesContainerContext ) {
      IServicesContainerContext scc = (IServicesContainerContext)context;
      removeFromContainer( scc );
    }
    removeFromInternalCache( context );
  }

  /**
   * Get service from IServicesContainerContext or create a new instance of the service and 
   * add it to the services container
   */
  private T getFromContainer( IServicesContainerContext scc, C context ) {
    // Locking on _childServices serializes lookup and creation, so two callers with one container
    // can never both create a service.
    synchronized (_childServices) {
      // Each call builds a new key from the class name, so lookups rely on Key_2 equality rather
      // than identity.
      Key_2<T> key = getContainerKey();
      T result = scc.getService( key );
      if ( result == null ) {
        result = createService( context );
        // A null from createService() is not stored, so the next call tries to create the service
        // again.
        if ( result != null ) {
          _childServices.add( new WeakReference<T>( result ) );
          scc.putService( key, result );
        }
      }
      return result;
    }
  }

  /**
   * Remove service from IServicesContainerContext
   */
  private void removeFromContainer( IServicesContainerContext scc ) {
    synchronized (_childServices) {
      Key_2<T> key = getContainerKey();
      // The service is disposed only when the container actually held one; removing an absent key
      // does nothing.
      T serviceToDispose = scc.removeService( key );
      if ( serviceToDispose != null ) {
        dispose( serviceToDispose );
        // find the reference to this service and remove only this one
        for ( Iterator<WeakReference<T>> it=_childServices.iterator(); it.hasNext(); ) {
          WeakReference<T> wr = it.next();
          // Identity comparison is used; a reference that has already been cleared returns null
          // here and is skipped.
          if ( wr.get() == serviceToDispose ) {
            it.remove();
            break;
          }
        }
        Logger.getLogger().debug( "Instance of service via factory "
                                 +key.toString()
                                 +" removed from IServicesContainerContext: "
                                 +scc );
      }
    }
  }

  /**
   * Call dispose() method on a service implementing special interface.
   */
  private void dispose( T service ) {
    // Services without the dispose interface are only dropped from the cache and never notified.
    if ( !( service instanceof IParasoftServiceWithDispose) ) return;

    IParasoftServiceWithDispose serviceToDispose = (IParasoftServiceWithDispose)service;
    Logger.getLogger().debug( "Sending dispose signal to "+service );
    serviceToDispose.dispose();
  }

  /**
   * Get service from internal cache or create a new instance and add it to the cache.
   */
  private T getFromInternalCache( C context ) {
    synchronized (_childServices) {
      T result = _cache.get( context );
      if ( result == null ) {
        result = createService( context );
        if ( result != null ) {
          _childServices.add( new WeakReference<T>( result ) );
          _cache.put( context, result );

          // Creation is logged only when a service is new, not when it is found in the cache.
          Logger.getLogger().debug( "Created a new persistently cached instance of service via factory: "+getContainerKey().toString() );
        }
      }

      return result;
    }
  }

  /**
   * Remove service from internal cache and dispose it.
   */
  private void removeFromInternalCache( C context ) {
    synchronized (_childServices) {
      T serviceToDispose = _cache.remove( context );
      if ( serviceToDispose != null ) {
        dispose( serviceToDispose );
        for ( Iterator<WeakReference<T>> it=_childServices.iterator(); it.hasNext(); ) {
          WeakReference<T> wr = it.next();
          if ( wr.get() == serviceToDispose ) {
            it.remove();
            break;
          }
        }
        Logger.getLogger().debug( "Instance of service via factory removed from persistent cache: "
                                  +getContainerKey().toString() );
      }
    }
  }

  //
  // implementation
  //

  /**
   * Get container Key object referenced back to instantiating class name.
   */
  protected Key_2<T> getContainerKey() {
    // Every subclass gets its own key from its runtime class name, so two factories of the same
    // class share one container slot.
    return new Key_2<T>( getClass().getName() );
  }

  /**
   * Actual object creation implementation that should be reused for more getService() calls
   */
  protected abstract T createService( C context );

  /** 
   * Remove service from internal cache in case the application wants to call dispose() on 
   * it at some point in time. 
   */
  protected void removeService( T service ) {
    synchronized (_childServices) {
      // Removal is by identity. Only the first matching entry is dropped, and the service is not
      // disposed here.
      for ( Iterator<T> it=_cache.values().iterator(); it.hasNext(); ) {
        T item = it.next();
        if ( item == service ) {
          it.remove();
          break;
        }
      }
    }
  }

  /**
   * Clear the internal services.
   */
  protected void clearServices() {
    // The cached services are dropped without dispose() being called on them.
    synchronized (_childServices) {
      _cache.clear();
      
      for ( Iterator<WeakReference<T>> it=_childServices.iterator(); it.hasNext(); ) {
        WeakReference<T> ref = it.next();
        // Clearing each reference first means copies of the set taken earlier will also return
        // null.
        ref.clear();
      }
      _childServices.clear();
    }
  }

  /**
   * Collect service from the all weak references held internally and 
   * merge all of them to the ArrayList (which is filtered!).
   * 
   * @return non-empty list or empty list  
   */
  protected Collection<T> getServices() {
    synchronized (_childServices) {
      ArrayList<T> result = new ArrayList<T>();
      for ( Iterator<WeakReference<T>> it=_childServices.iterator(); it.hasNext(); ){
        WeakReference<T> ref = it.next();
        T service = ref.get();
        // service is null when the references have been cleared or the service
        // has already been garbage collected; such references are dropped
        if ( service != null ) 
          result.add( service );
        else 
          it.remove();
      }
    // The list is a snapshot; changes to it do not affect the factory.
    return result;
    }
  }

  /**
   * Get a collection of the cached services
   * 
   * @return non-empty list or empty list  
   */
  protected Collection<T> getCachedServices() {
    synchronized (_childServices) {
      return new ArrayList<T>( _cache.values() );
    }
  }
}
