package com.ellelia.xtest.common.collections;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base class of multi maps that redirect traversal order to backing
 * Map. 
 */
public class LinkedValuesMultiMap< K, V > extends MultiMap< K, V > {
  
  public LinkedValuesMultiMap() {
  }

  public LinkedValuesMultiMap( int initialCapacity ) {
    super( initialCapacity );
  }

  /**
   * @see com.ellelia.xtest.common.collections.MultiMap#createSet()
   */
  public Set< V > createSet() {
    // Values under each key keep their insertion order.
    return new LinkedHashSet< V >();
  }

  /**
   * Creates a {@link LinkedHashSet} able to host given number of elements, consistent with {@link #createSet()}.
   * 
   * @see com.ellelia.xtest.common.collections.MultiMap#createSetForHostingNElements(int)
   */
  public final <T> Set<T> createSetForHostingNElements( int size ) {
    // Sized for the given number of elements and of the same kind as createSet, so both produce
    // linked sets.
    return UCollection.createLinkedHashSet( size );
  }

  
  private static final long serialVersionUID = -1627582451300811606L;
}
