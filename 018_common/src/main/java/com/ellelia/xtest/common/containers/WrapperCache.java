/*
 * Maps each object to one canonical instance, or to a wrapper built from it, matched by equals and
 * hashCode. Keys are weak in the WeakHashMap and values are WeakReferences, so a collected value
 * is simply replaced on the next lookup. Each method locks the map, as WeakHashMap is
 * unsynchronized.
 */
package com.ellelia.xtest.common.containers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cache that ensures that passed objects will be a single instance. If given
 * object is not new, than old object that already exist will be returned.
 * 
 * 
 */
public class WrapperCache
{
  private final Map<Object, WeakReference<Object>> _map;

  public WrapperCache( int initialCapacity ) {
    _map = new WeakHashMap<Object, WeakReference<Object>>( initialCapacity );
  }

  public WrapperCache() {
    _map = new WeakHashMap<Object, WeakReference<Object>>();
  }

  public Object cached( Object cacheable ) {
    synchronized( _map ) {
      WeakReference<Object> ref = _map.get( cacheable );
      if( ref != null ) {
        Object cached = ref.get();
        if( cached != null ) {
          return cached;
        }
      }
      // Storing the key itself strongly would keep its own entry alive; for two equal objects
      // passed in turn, the first is returned both times.
      _map.put( cacheable, new WeakReference<Object>( cacheable ) );
      return cacheable;
    }
  }

  public Object cached( Object wrapper, IWrapperCreator wrapperCreator ) {
    synchronized( _map ) {
      WeakReference<Object> ref = _map.get( wrapper );
      if( ref != null ) {
        Object cached = ref.get();
        if( cached != null ) {
          return cached;
        }
      }
      // The creator runs under the lock, and its result is held only weakly, so it may be rebuilt
      // later.
      Object created = wrapperCreator.create( wrapper );
      _map.put( wrapper, new WeakReference<Object>( created ) );
      return created;
    }
  }

  /**
   * Creates wrapper for given objects.
   */
  public interface IWrapperCreator
  {
    public Object create( Object wrappable );
  }

  /**
   * Clears internal table.
   */
  public void clear() {
    synchronized( _map ) {
      _map.clear();
    }
  }

  public boolean contains( Object o ) {
    synchronized( _map ) {
      WeakReference<Object> ref = _map.get( o );
      return ref != null && ref.get() != null;
    }
  }

  public void remove( Object o ) {
    synchronized( _map ) {
      _map.remove( o );
    }
  }
}
