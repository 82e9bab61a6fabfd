/*
 * Forwards map and set creation to the wrapped factory, passing capacity 4 whatever capacity the
 * caller requested.
 */
package com.ellelia.xtest.common.collections;

import java.util.Map;
import java.util.Set;

/**
 * Decorator for collection factories that always requests capacity 4.
 */
public class CollectionFactoryDecoratorCapacity4 extends CollectionFactory {

  private final CollectionFactory _decorated;

  public CollectionFactoryDecoratorCapacity4( CollectionFactory decorated ) {
    _decorated = decorated;
  }


  public <K, V> Map<K, V> createMap( int initialCapacity ) {
    return _decorated.createMap( 4 );
  }

  public <T> Set<T> createSet( int initialCapacity ) {
    return _decorated.createSet( 4 );
  }
}
