package com.ellelia.xtest.common.collections;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that delegates to LinkedHashMap with limited size.
 */
public class MaxSizeMap< K, V > extends LinkedHashMap< K, V > {

  /**
   * Constructs map with default <code>LinkedHashMap</code> parameters, capacity set to 1/2 of this
   * max size.
   * 
   * @param maxSize maximum size of the map
   */
  public MaxSizeMap( int maxSize ) {
    // Access order is on, so reading an entry makes it the most recent. The initial capacity is
    // half the limit but at least 1; for example, a limit of 1 gives capacity 1.
    super( Math.max( 1, maxSize / 2 ), 0.75F, true );
    _maxSize = maxSize;
  }

  protected boolean removeEldestEntry( Map.Entry< K, V > eldest ) {
    // Evicts the least recently accessed entry once an insert goes one past the limit.
    if( size() > _maxSize ) {
      return true;
    } else {
      return false;
    }
  }

  // Disables deserialization of this class.
  private void readObject( ObjectInputStream in ) throws IOException {
    throw new NotSerializableException( getClass().getName() );
  }

  private final int _maxSize;
  private static final long serialVersionUID = 1L;
}
