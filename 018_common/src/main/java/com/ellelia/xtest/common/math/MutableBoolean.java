package com.ellelia.xtest.common.math;

/**
 * Mutable boolean object.
 */
public class MutableBoolean
{ 
  // Public methods .........................................................................................
  /**
   * Creates mutable boolean with specified value.
   * @param val Value to initialize with.
   */
  public MutableBoolean( boolean val )
  {
    _value = val;
  }

  /** @return Boolean value. */
  public boolean getValue()
  {
    return _value;
  }

  /**
   * Sets the boolean value.
   * @param nextVal Next value.
   */
  public void setValue( boolean nextVal )
  {
    _value = nextVal;
  }

  /**
   * Logical OR into the current value; once true it stays true until setValue is called.
   */
  public void or( boolean nextVal )
  {
    _value |= nextVal;
  }

  /**
   * Logical AND into the current value; once false it stays false until setValue is called.
   */
  public void and( boolean nextVal )
  {
    _value &= nextVal;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof MutableBoolean && ((MutableBoolean)obj)._value == _value ) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Equal objects hold the same value, so they always get the same constant, as equals requires.
    return _value ? 111 : 222;
  }

  // Private attributes .....................................................................................
  private boolean _value = false;
}
