package com.ellelia.xtest.common.collections;

import java.io.Serializable;

/**
 * An object that is used instead of original keys to encapsulate call
 * of <code>IObjectComparator.equals</code> and <code>IObjectComparator.hashCode</code>
 * 
 * @param <E> Type of keys handled in <code>MapWithComparator</code> 
 */
final class KeyWrapper< E > implements Serializable {

  /**
   * Sets comparator to be used for provided object.
   */
  KeyWrapper( E object, IObjectComparator< E > comparator ) {
    _originalObject = object;
    _comparator = comparator;
  }
  
  /**
   * Calls <code>IObjectComparator.equals</code> for original key objects. 
   */
  @SuppressWarnings("unchecked")
  public boolean equals( Object obj ) {
    // Only the first wrapper's comparator is used, so both wrappers should share the same
    // comparator.
    return obj instanceof KeyWrapper
           && _comparator.equals( _originalObject, ( (KeyWrapper< E > )obj)._originalObject );
  }
  
  /**
   * Calls <code>IObjectComparator.hashCode</code> for original key object. 
   */
  public int hashCode() {
    // Must agree with equals under the same comparator, or lookups in the hash map fail.
    return _comparator.hashCode( _originalObject );
  }
  
  /**
   * @return Object used as the key in the map.
   */
  E getWrappedObject() {
    return _originalObject;
  }  
  
  // PRIVATE DATA

  private static final long serialVersionUID = -6113532801774491364L;
  
  private final E _originalObject;
  private final IObjectComparator< E > _comparator;

}
