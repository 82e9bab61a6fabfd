package com.ellelia.xtest.common.collections;

/**
 * Mutable object to hold references over imperative calls.
 * 
 * @param <T> Type of held object
 */
public final class Holder< T > {

  public Holder() {
    // Starts out holding null.
    this( null );
  }
  
  public Holder( T value ) {
    _value = value;
  }
  
  public void set( T value ) {
    _value = value;
  }
  
  public T get() {
    return _value;
  }
  
  // DATA
  
  private T _value;
}
