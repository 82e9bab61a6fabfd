package com.ellelia.xtest.cpp.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Pool of unique objects (see {@link com.ellelia.xtest.common.collections.ObjectPool}) with named
 * shared string pools, so that several parts of a run can share one pool by its name.
 */
public class ObjectPool<E> extends com.ellelia.xtest.common.collections.ObjectPool<E> {

  /**
   * Guarded by its own monitor. Pools are never removed, so each stays for the life of the
   * process.
   */
  private static final Map<String, ObjectPool<String>> _STRING_POOLS = new HashMap<String, ObjectPool<String>>();

  /**
   * Returns the shared string pool of the given name, creating it on the first call.
   * @param sName name of the pool
   * @return the pool
   */
  public static ObjectPool<String> getStringInstance( String sName ) {
    // The lookup and the creation happen under one lock, so two callers with the same name always
    // get the same pool.
    synchronized( _STRING_POOLS ) {
      ObjectPool<String> pool = _STRING_POOLS.get( sName );
      if( pool == null ) {
        pool = new ObjectPool<String>();
        _STRING_POOLS.put( sName, pool );
      }
      return pool;
    }
  }
}
