package com.ellelia.xtest.common.collections;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hash map collection of sets with ordering of elements in sets, where set has initial capacity
 * value 4.
 */
public final class LinkedMultiMap4<K,V> extends LinkedMultiMap<K,V> {

  private static final long serialVersionUID = 2997713876607783264L;

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<V> createSet() {
    // Every value set starts at capacity 4 and keeps its elements in insertion order.
    return new LinkedHashSet<V>( 4 );
  }
}
