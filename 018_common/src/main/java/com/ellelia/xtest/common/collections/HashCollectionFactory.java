/*
 * A stateless singleton factory of HashMaps and HashSets. The private constructor leaves INSTANCE
 * as the only instance. The requested size goes through
 * UCollection.getInitialMapCapacityForHoldingNElements before it reaches the collection
 * constructor.
 */
package com.ellelia.xtest.common.collections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class HashCollectionFactory extends CollectionFactory {

  private HashCollectionFactory() {
    super();
  }

  /**
   * {@inheritDoc}
   */
  public <K, V> Map<K, V> createMap( int initialCapacity ) {
    return new HashMap<K,V>( UCollection.getInitialMapCapacityForHoldingNElements( initialCapacity ) );
  }

  /**
   * {@inheritDoc}
   */
  public <T> Set<T> createSet( int initialCapacity ) {
    return new HashSet<T>( UCollection.getInitialMapCapacityForHoldingNElements( initialCapacity ) );
  }

  public static final CollectionFactory INSTANCE = new HashCollectionFactory();
}
