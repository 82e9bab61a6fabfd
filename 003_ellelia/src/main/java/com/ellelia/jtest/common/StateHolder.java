package com.ellelia.jtest.common;

/**
 * Utility class for holding values valid in certain time-frames.
 */
public class StateHolder<T> {

  /**
   * Creates holder filled with given <code>unsetValue</code>.
   * @param unsetValue value that will be returned unless set called
   */
  public StateHolder( T unsetValue ) {
    // Stored without marking the holder as set, so isNotSet stays true until set is called.
    _value = unsetValue;
  }

  public T value() {
    return _value;
  }

  /**
   * Marks the holder as set even when the new value equals the unset value or is null.
   */
  public T set( T value ) {
    _value = value;
    _bSet = true;
    return _value;
  }

  public boolean isNotSet() {
    return !_bSet;
  }

  private T _value;
  private boolean _bSet = false;
}
