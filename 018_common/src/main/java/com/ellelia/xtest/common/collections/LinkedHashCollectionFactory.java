/*
 * Works like the hash factory but returns insertion-ordered LinkedHashMap and LinkedHashSet
 * instances. It is likewise a singleton through INSTANCE, and sizes go through the same
 * UCollection capacity helper.
 */
package com.ellelia.xtest.common.collections;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class LinkedHashCollectionFactory extends CollectionFactory {

  private LinkedHashCollectionFactory() {
    super();
  }

  /**
   * {@inheritDoc}
   */
  public <K, V> Map<K, V> createMap( int initialCapacity ) {
    return new LinkedHashMap<K,V>( UCollection.getInitialMapCapacityForHoldingNElements( initialCapacity ) );
  }

  /**
   * {@inheritDoc}
   */
  public <T> Set<T> createSet( int initialCapacity ) {
    return new LinkedHashSet<T>( UCollection.getInitialMapCapacityForHoldingNElements( initialCapacity ) );
  }

  public static final CollectionFactory INSTANCE = new LinkedHashCollectionFactory();
}
