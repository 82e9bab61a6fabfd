package com.ellelia.xtest.common.math;

/**
 * Mutable int object.
 */
public class MutableInteger
{
  /**
   * Not synchronized; callers that share an instance across threads must guard it themselves.
   */
  private int _value;

  /**
   * Creates mutable integer with specified value.
   * @param val Value to initialize with.
   */
  public MutableInteger( int val )
  {
    _value = val;
  }

  /** @return Integer value. */
  public int getValue()
  {
    return _value;
  }

  /**
   * Sets the integer value.
   * @param val Next value.
   */
  public void setValue( int val )
  {
    _value = val;
  }

  /** Adds one to the value. */
  public void increment()
  {
    // Wraps around from Integer.MAX_VALUE to Integer.MIN_VALUE, as int arithmetic does.
    _value++;
  }

  /** Adds the given number to the value. */
  public void add( int val )
  {
    _value += val;
  }

  @Override
  public String toString()
  {
    return Integer.toString( _value );
  }
}
