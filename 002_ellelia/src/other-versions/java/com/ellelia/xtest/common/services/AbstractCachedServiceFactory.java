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
 * Abstraction that simplifies implementation of services factories that put service in various
 * Parasoft services containers. The container key is derived from the factory class name.<p>
 * Invoking public methods of this class is thread safe. Also, the abstract method for service
 * creation is always invoked from a thread-safe execution context.
 */
public abstract class AbstractCachedServiceFactory<
  T extends IParasoftService, C extends IParasoftServiceContext>
  implements ICachedServiceFactory<T, C> {

  /**
   * Holds services for contexts that are not service containers. All access is guarded by the
   * _childServices lock.
   */
  private final Map<C,T> _cache = new HashMap<C,T>();
  /**
   * Tracks every created instance weakly so getServices can list them without keeping them alive.
   * This set is also the single lock for this class.
   */
  private final Set<WeakReference<T>> _childServices = new HashSet<WeakReference<T>>();

  /*
   * (non-Javadoc)
   * @see ICachedServiceFactory#getService(com.ellelia.xtest.services.api.IParasoftServiceContext)
   */
  public T getService( C context ) {
    // Container contexts store the service themselves under the factory key. Other contexts use
    // the internal map keyed by context.
    if( context instanceof IServicesContainerContext ){
      IServicesContainerContext containerContext = (IServicesContainerContext) context;
      return getFromContainer( containerContext, context );
    } else {
      return getFromInternalCache( context );
    }
  }

  /*
   * (non-Javadoc)
   * @see ICachedServiceFactory#disposeService(com.ellelia.xtest.services.api.IParasoftServiceContext)
   */
  public void disposeService( C context ) {
    if( context instanceof IServicesContainerContext ){
      IServicesContainerContext containerContext = (IServicesContainerContext) context;
      removeFromContainer( containerContext );
    }
    // The internal cache is cleared even for container contexts, so both stores are emptied.
    removeFromInternalCache( context );
  }


  // //////////////////////////////////////////////////////////////////////

  /**
   * If service in container does not exists, it creates a new instance and stores it in container.
   * In any case, a service instance is returned. Method is thread safe i.e. it can be called by
   * several threads (concurrent service factories will not override each other).
   *
   * @param container
   *          services container, not null
   * @param context
   *          context service context in which new instance will be
   *          created.
   */
  private T getFromContainer( IServicesContainerContext container, C context ) {
    synchronized( _childServices ) {
      // The key is rebuilt on each call from the class name, so lookups rely on Key_2 equality and
      // not identity.
      Key_2<T> key = getContainerKey();
      T result = container.getService( key );

      // Creating under the lock ensures two threads cannot both create and store an instance for
      // the same container.
      if( result == null ) {
        result = createService( context );
        // A null from createService is returned as is and nothing is cached, so the next call
        // tries again.
        if( result != null ) {
          _childServices.add( new WeakReference<T>( result ) );
          container.putService( key, result );
        }
      }

      return result;
    }
  }

  /**
   * Fires dispose signal (if applicable) and removes service from container. Method is thread safe
   * i.e. it can be called by several threads (concurrent service factories will not override each
   * other).
   *
   * @param container
   *          services container, not null.
   */
  private void removeFromContainer( IServicesContainerContext container ) {
    synchronized( _childServices ) {

      Key_2<T> key = getContainerKey();
      T result = container.removeService( key );

      if( result != null ) {
        // Dispose runs while the lock is held, so a slow dispose blocks all other calls to this
        // factory.
        dispose( result );

        /* remove instance from weak references as well */
        Iterator<WeakReference<T>> iterator = _childServices.iterator();
        while( iterator.hasNext() ) {
          // The match uses identity, and only the first matching reference is removed.
          if( iterator.next().get() == result ) {
            iterator.remove();
            break;
          }
        }
        Logger.getLogger().debug(
          "Instance of service via factory " + key.toString() +
            " removed from IServicesContainerContext: " + container );
      }
    }
  }

  private void dispose( T service ) {
    // only services supporting dispose get the signal
    if( !(service instanceof IParasoftServiceWithDispose) ) {
      return;
    }

    IParasoftServiceWithDispose serviceToDispose = (IParasoftServiceWithDispose) service;
    Logger.getLogger().debug( "Sending dispose signal to " + service );
    serviceToDispose.dispose();
  }


  /**
   * If service in cache does not exists, it creates a new instance and stores it in cache.
   * In any case, a service instance is returned. Method is thread safe i.e. it can be called by
   * several threads (concurrent service factories will not override each other).
   *
   * @param context
   *          service context in which new instance will be
   *          created.
   */
  private T getFromInternalCache( C context ) {
    synchronized( _childServices ) {
      T result = _cache.get( context );

      if( result == null ) {
        result = createService( context );
        if( result != null ) {
          _childServices.add( new WeakReference<T>( result ) );
          _cache.put( context, result );
          Logger
            .getLogger()
            .debug(
              "Created a new persistently cached instance of service via factory: " +
                getContainerKey().toString() );
        }
      }
      return result;
    }
  }

  /**
   * Clears service from cache and fires dispose signal (if applicable). Method is thread safe i.e.
   * it can be called by several threads (concurrent service factories will not override each
   * other).
   */
  private void removeFromInternalCache( C context ) {
    synchronized( _childServices ) {
      // Dispose is signalled only when an instance was actually cached for this context.
      T result = _cache.remove( context );
      if( result != null ) {
        dispose( result );

        /* remove instance from weak references as well */
        Iterator<WeakReference<T>> iterator = _childServices.iterator();
        while( iterator.hasNext() ) {
          if( iterator.next().get() == result ) {
            iterator.remove();
            break;
          }
        }
        Logger.getLogger().debug(
          "Instance of service via factory removed from persistent cache: " +
            getContainerKey().toString() );

      }
    }

  }

  /**
   * Returns container key in context of which service would be created in the
   * {@link IServicesContainerContext}.
   * 
   * @return singleton container key
   */
  protected Key_2<T> getContainerKey() {
    // Each subclass gets its own key because the key is its runtime class name.
    return new Key_2<T>( getClass().getName() );
  }

  /**
   * Removes given service instance from cache (without disposing it).
   */
  protected void removeService( T service ) {
    synchronized( _childServices ) {
      Iterator<T> iterator = _cache.values().iterator();
      while( iterator.hasNext() ) {
        T item = iterator.next();
        if( item == service ) {
          iterator.remove();
          break;
        }
      }
    }
  }

  /**
   * Clears internal cache and weak references (without disposing any instance).
   */
  protected void clearServices() {
    synchronized( _childServices ) {
      _cache.clear();
      // References are cleared first, so copies returned earlier by getServices no longer see
      // these instances.
      for( WeakReference<T> ref : _childServices ) {
        ref.clear();
      }
      _childServices.clear();
    }
  }


  /**
   * Pulls out all instances created using this factory that are still referenced.
   */
  protected Collection<T> getServices() {
    synchronized( _childServices ) {
      Collection<T> result = new ArrayList<T>();

      Iterator<WeakReference<T>> iterator = _childServices.iterator();
      while( iterator.hasNext() ) {
        WeakReference<T> ref = iterator.next();
        T service = ref.get();
        if( service != null ) {
          result.add( service );
        } else {
          // References whose service has been collected are pruned while listing.
          iterator.remove();
        }
      }

      return result;
    }
  }

  protected Collection<T> getCachedServices() {
    synchronized( _childServices ) {
      // Returns a copy, so callers may iterate it without holding the lock.
      return new ArrayList<T>( _cache.values() );
    }
  }


  /**
   * Creation of service. Actual creation method is atomically protected so it is always invoked
   * from a thread-safe execution context.
   */
  protected abstract T createService( C context );

}
