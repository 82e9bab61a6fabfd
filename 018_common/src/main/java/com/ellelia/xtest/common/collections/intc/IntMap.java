package com.ellelia.xtest.common.collections.intc;

import java.util.Collection;
import java.util.Set;

/**
 * This interface allows mapping of an integer value key to an object value
 * <p>
 * It should work just like the key-value concept of java.util.Map where the only difference is that keys are int values instead of objects.
 */
public interface IntMap
{
  //----------------------------------------------------------------------------
  // Public internal interfaces
  //----------------------------------------------------------------------------

  interface Entry
  {
    /**
     * Keys are plain ints, so there is no null key and equality is ==.
     */
    int getKey();

    Object getValue();

    Object setValue( Object o );

    @Override
    boolean equals( Object o );

    int hashCode();
  }

  //----------------------------------------------------------------------------
  // Public methods
  //----------------------------------------------------------------------------

  void clear();

  boolean containsKey( int key );

  boolean containsValue( Object value );

  Set entrySet();

  Object get( int key );

  boolean isEmpty();

  /**
   * Returns the previous value, or null when the key was absent or mapped to null.
   */
  Object put( int key, Object value );

  void putAll( IntMap t );

  Object remove( int key );

  int size();

  Collection values();
}
