package com.ellelia.xtest.common.clone;

import java.util.IdentityHashMap;

/**
 * Provides a mechanism for deep cloning which deals properly with multiply
 * referenced objects in the hierarchy. 
 * <p>
 * When the implementation resides in a base class to help in synchronizing object
 * hierarchies then it should be declared final to prevent incorrect implementation
 * in derived classes.
 */
public interface IDeepCloneable extends Cloneable {

  /**
   * Performs a deep copy of the object.  Implementations should create
   * a clone like is done in the <code>clone()</code> method and also keep track
   * of which objects have already have a clone by mapping objects to clones
   * in the passed map. 
   * <p>
   * If the <code>IDeepCloneable</code> object has a component which is also deep cloneable
   * then that component's <code>deepClone()</code> method should be called with the clones 
   * map as an argument in order to implement deep cloning properly.
   * 
   * @param clones A map of the deep cloneable objects in the hierarchy and their clones.
   * As each object is cloned, an entry mapping the original object to the clone is added
   * to this map.
   * @return the deep clone of the object.
   */
  public IDeepCloneable deepClone( IdentityHashMap clones )
    throws CloneNotSupportedException;

}
