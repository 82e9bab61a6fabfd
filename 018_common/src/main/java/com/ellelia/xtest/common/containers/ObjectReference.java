package com.ellelia.xtest.common.containers;

/**
 * Simple class that base on reference. It can be used in calling methods to
 * return some value.
 */
public class ObjectReference<T> {

  /** A reference to java object. */
  private T _refObject = null;

  /**
   * Returns stored value by reference.
   * 
   * @return a reference to object.
   */
  public T getReferencedObject() {
    // Null until a value is set.
    return _refObject;
  }

  /**
   * Sets new value to reference.
   * 
   * @param objNewRef
   *          an object to be set as reference.
   */
  public void setReferencedObject(T objNewRef) {
    // Null is accepted and clears the reference.
    _refObject = objNewRef;
  }

}
