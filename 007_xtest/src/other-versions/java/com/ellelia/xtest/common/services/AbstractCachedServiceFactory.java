/*
 * Keeps one service instance per context, created by the subclass through createService.
 * getService and disposeService choose a store by context type. An IServicesContainerContext holds
 * the service itself under a key built from the factory's class name, and any other context is a
 * key in a private map. Every created instance is also tracked through a weak reference so
 * getServices can list the ones still alive. All access to the map and to the weak set happens
 * while holding the _childServices lock.
 */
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

public abstract class AbstractCachedServiceFactory<T extends IParasoftService, C extends IParasoftServiceContext>
    implements
      ICachedServiceFactory<T, C> {

  /**
   * Holds strong references, so a service stays alive until its context is disposed or
   * clearServices runs. Lookups rely on the context's equals and hashCode.
   */
  private final Map<C, T> _cache = new HashMap<C, T>();

  /**
   * Weak references to every service this factory created, whether stored in a container or in
   * _cache. The set also serves as the lock for all cache state.
   */
  private final Set<WeakReference<T>> _childServices = new HashSet<WeakReference<T>>();

  @Override
  public T getService( C context ) {
    // A container context stores its own service, so getService never puts such a context into
    // _cache.
    if( context instanceof IServicesContainerContext ) {
      IServicesContainerContext containerContext = (IServicesContainerContext)context;
      return this.getFromContainer( containerContext, context );
    }
    return this.getFromInternalCache( context );
  }

  @Override
  public void disposeService( C context ) {
    if( context instanceof IServicesContainerContext ) {
      IServicesContainerContext containerContext = (IServicesContainerContext)context;
      this.removeFromContainer( containerContext );
    }
    // Also runs for container contexts, after the container removal; for them it normally finds
    // nothing, since getService never caches them here.
    this.removeFromInternalCache( context );
  }

  private T getFromContainer( IServicesContainerContext container, C context ) {
    synchronized( _childServices ) {
      Key_2<T> key = getContainerKey();
      T result = container.getService( key );
      // A null from createService is not stored, so the next call for the same context tries to
      // create the service again.
      if( result == null ) {
        result = createService( context );
        if( result != null ) {
          _childServices.add( new WeakReference<T>( result ) );
          container.putService( key, result );
        }
      }
      return result;
    }
  }

  private void removeFromContainer( IServicesContainerContext container ) {
    synchronized( _childServices ) {
      Key_2<T> key = getContainerKey();
      T result = container.removeService( key );
      if( result != null ) {
        // The service is disposed before its weak entry is dropped. dispose only calls through for
        // services that implement the dispose interface it checks.
        this.dispose( result );

        for( Iterator<WeakReference<T>> iterator = _childServices.iterator(); iterator.hasNext(); ) {
          // Matching is by identity and stops at the first hit. Entries whose service was already
          // collected stay until getServices prunes them.
          if( iterator.next().get() == result ) {
            iterator.remove();
            break;
          }
        }
        Logger.getLogger().debug(
            "Instance of service via factory " + key.toString()
                + " removed from IServicesContainerContext: " + container );
      }
    }
  }

  private void dispose( T service ) {
    if( !(service instanceof IParasoftServiceWithDispose) ) {
      return;
    }
    IParasoftServiceWithDispose serviceToDispose = (IParasoftServiceWithDispose)service;
    Logger.getLogger().debug( "Sending dispose signal to " + service );
    serviceToDispose.dispose();
  }

  private T getFromInternalCache( C context ) {

    synchronized( _childServices ) {

      T result = _cache.get( context );
      if( result == null ) {
        result = createService( context );
        if( result != null ) {
          _childServices.add( new WeakReference<T>( result ) );
          _cache.put( context, result );
          Logger.getLogger().debug(
              "Created a new persistently cached instance of service via factory: "
                  + this.getContainerKey().toString() );
        }
      }
      return result;
    }
  }

  private void removeFromInternalCache( C context ) {
    synchronized( _childServices ) {
      T result = _cache.remove( context );
      if( result != null ) {
        this.dispose( result );

        for( Iterator<WeakReference<T>> iterator = _childServices.iterator(); iterator.hasNext(); ) {
          if( iterator.next().get() == result ) {
            iterator.remove();
            break;
          }
        }
        Logger.getLogger().debug(
            "Instance of service via factory removed from persistent cache: "
                + this.getContainerKey().toString() );
      }
    }
  }

  /**
   * Built anew on each call from the runtime class name, so each factory subclass uses its own
   * name as its slot in a container unless it overrides this method.
   */
  protected Key_2<T> getContainerKey() {

    return new Key_2<T>( getClass().getName() );
  }

  /**
   * Drops the first cache entry holding exactly this instance without disposing it, and leaves its
   * weak reference in _childServices.
   */
  protected void removeService( T service ) {

    synchronized( _childServices ) {
      for( Iterator<T> iterator = _cache.values().iterator(); iterator.hasNext(); ) {
        T item = iterator.next();
        if( item == service ) {
          iterator.remove();
          break;
        }
      }
    }
  }

  /**
   * Forgets every service without disposing any. After this, getServices returns an empty
   * collection until new services are created.
   */
  protected void clearServices() {

    synchronized( _childServices ) {
      _cache.clear();
      for( WeakReference<T> ref : _childServices ) {
        ref.clear();
      }
      _childServices.clear();
    }
  }

  /**
   * Returns a snapshot of the services still reachable. While iterating it removes references
   * whose services have already been garbage collected.
   */
  protected Collection<T> getServices() {

    synchronized( _childServices ) {
      Collection<T> result = new ArrayList<T>();
      for( Iterator<WeakReference<T>> iterator = _childServices.iterator(); iterator.hasNext(); ) {
        WeakReference<T> ref = iterator.next();
        T service = ref.get();
        if( service != null ) {
          result.add( service );
        }
        else {
          iterator.remove();
        }
      }
      return result;
    }
  }

  /**
   * A copy of only the services kept in _cache; services stored in containers are not included.
   */
  protected Collection<T> getCachedServices() {

    synchronized( _childServices ) {
      return new ArrayList<T>( _cache.values() );
    }
  }

  /**
   * May return null, which is handed back to the caller and never cached.
   */
  protected abstract T createService( C context );

}
