package com.ellelia.xtest.common.collections;

import com.ellelia.xtest.common.UObject;

/**
 * Provides methods for comparison of objects.
 *
 * @param <T> Type of compared objects
 */
public interface IObjectComparator< T > {

  /**
   * Compares two objects.
   */
  public boolean equals( T o1, T o2 );
  
  /**
   * Calculates hashcode of specified object.
   * This method can get <code>null</code> passed as argument.
   */
  public int hashCode( T object );

  /**
   * Compares with equality and the object's own hash code, treating null as hash 0.
   */
  final IObjectComparator< Object > DEFAULT_COMPARATOR = new IObjectComparator< Object >() {
       
    public int hashCode( Object object ) {
      return object == null ? 0 : object.hashCode();
    }
    
    public boolean equals( Object o1, Object o2 ) {
      return UObject.equals( o1, o2 );
    }
  };
  
}
