package com.ellelia.xtest.common;

/*
* A thread-safe list of listeners.
*/
public class ListenerList {
  
  /*
  * Constructs and initializes a list of listeners of the default capacity.
  */
  public ListenerList() {
    // The capacity argument is ignored, so the value passed here has no effect.
    this(1);
  }
  
  /*
  * Constructs and initializes a list of listeners.
  */
  @Deprecated
  public ListenerList(int capacity) {
    _listeners = EMPTY_ARRAY;
  }

  /*
  * Adds a listener to this list if not already present.
  * @return true if the listener was added, false otherwise
  */
  public synchronized boolean add(Object listener) {
    // Copy-on-write: a new array is built and swapped in, so an array already returned by
    // getListeners is never modified.
    int size = _listeners.length;
    Object[] newListeners = new Object[size + 1];
    for (int i = 0; i < size; i++) {
      Object testedForDuplicate = _listeners[i];
      // Duplicates are detected by equality through UObject.equals, not by identity; a duplicate
      // leaves the list unchanged.
      if (UObject.equals(testedForDuplicate, listener)) {
        return false;
      }
      newListeners[i] = testedForDuplicate;
    }
    newListeners[size] = listener;
    _listeners = newListeners;
    return true;
  }

  /*
  * Determines whether this list contains the listener.
  */
  public synchronized boolean contains(Object listener) {
    int size = _listeners.length;
    for (int i = 0; i < size; i++) {
      if (UObject.equals(_listeners [i], listener)) {
        return true;
      }
    }
    return false;
  }

  /*
  * Removes all listeners.
  */
  public synchronized void clear() {
    _listeners = EMPTY_ARRAY;
  }
  
  /*
  * Returns an array containing all listeners in this list.
  */
  public Object[] getListeners() {
    // Returns the internal array without copying; callers must not write into it. Reading it needs
    // no lock because add, remove and clear always replace the array instead of editing it.
    return _listeners;
  }
  
  /*
   * Returns true if the list of listeners is empty, false otherwise.
   */
  public boolean isEmpty() {
    // Relies on every path that empties the list assigning EMPTY_ARRAY itself, which remove and
    // clear both do.
    if (_listeners == EMPTY_ARRAY) {
      return true;
    }
    return false;
  }

  /*
  * Removes a listener from this list. Has no effect when the listener does not belong to the list.
  * @return true if the listener was removed, false otherwise
  */
  public synchronized boolean remove(Object listener) {
    int size = _listeners.length;
    for (int i = 0; i < size; i++) {
      if (UObject.equals(_listeners [i], listener)) {
        // Only the first equal entry is removed; a single remaining entry yields the shared
        // EMPTY_ARRAY so isEmpty keeps working.
        _listeners = (size == 1) ? EMPTY_ARRAY : UArrays.remove(_listeners, i);
        return true;
      }
    }
    return false;
  }
  
  /*
  * Returns the number of registered listeners.
  */
  public int size() {
    return _listeners.length;
  }

  private static final Object[] EMPTY_ARRAY = new Object[0];
    
  private Object[] _listeners;
  
}
//ListenerList
