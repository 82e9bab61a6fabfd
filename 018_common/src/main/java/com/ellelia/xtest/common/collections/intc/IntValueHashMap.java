package com.ellelia.xtest.common.collections.intc;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An efficient map of string keys and integer values which avoids boxing/unboxing.
 */
public final class IntValueHashMap
{
  //////////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////////
  private final Map<String,Value> _map = new HashMap<>();

  //////////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////////
  /** Creates a new instance of IntValueHashMap */
  public IntValueHashMap()
  {
  }

  //////////////////////////////////////////////////////////////////////////////
  // API
  //////////////////////////////////////////////////////////////////////////////
  /** Returns the number of entries in the map */
  public int size()
  {
    return _map.size();
  }

  /** Puts a value into the hash map */
  public void put( final String key, final int value )
  {
    _map.put( key, new Value( value ) );
  }

  /** Returns the value for the specified key */
  public int get( final String key )
  {
    final Object value = _map.get( key );
    // A missing key reads as 0, so absent and zero-valued keys cannot be told apart.
    return value != null ? ((Value)value)._value : 0;
  }

  /** Increments the value of the specified key and returns the new value */
  public int inc( final String key )
  {
    int new_value;
    final Object ovalue = _map.get( key );
    if( ovalue == null ) {
      // A missing key starts from 0, so its first increment yields 1.
      new_value = 1;
      put( key, 1 );
    }
    else {
      final Value value = (Value)ovalue;
      // Plain int arithmetic, so Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
      value._value += 1;
      new_value = value._value;
    }
    return new_value;
  }

  /** Decrements the value of the specified key */
  public void dec( final String key )
  {
    final Object value = _map.get( key );
    if( value == null ) {
      // A missing key starts from 0, so its first decrement stores -1.
      put( key, -1 );
    }
    else {
      ((Value)value)._value -= 1;
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Internal stuff
  //////////////////////////////////////////////////////////////////////////////
  private static final class Value
  {
    private int _value;

    private Value( final int value )
    {
      _value = value;
    }

    @Override
    public String toString()
    {
      return Integer.toString( _value );
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Overridden Object methods
  //////////////////////////////////////////////////////////////////////////////
  @Override
  public String toString()
  {
    return _map.toString();
  }

  public void show( final PrintStream out )
  {
    final Iterator<Map.Entry<String,Value>> iterator = _map.entrySet().iterator();
    out.println( "IntValueHashMap number of entries: " + _map.size() );
    while( iterator.hasNext() ) {
      final Map.Entry<String,Value> entry = iterator.next();
      out.println( "    " + entry.getKey() + ": " + entry.getValue() );
    }
  }
}
