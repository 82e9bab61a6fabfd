/*
 * Keeps a running int total that next adds to and returns; toString shows it with the category and
 * name.
 */
package com.ellelia.xtest.common.diagnostic;

/**
 * Simple implementation of the integer counter.
 */
public class Counter extends BaseCounter
  {
  public Counter( String sCategory, String sName )
    {
    super( sCategory, sName );
    
    // Replaces the field's -1 initializer so counting starts at zero: next(3) returns 3, then
    // next(-1) returns 2.
    _count = 0;
    }
    
  public int next( int i )
    {
    _count += i;
    
    return _count;
    }
    
  public String toString()
    {
    return Counter.class.getName() +
                   " - " + getCategory() + '.' + getName() + ": " + _count;
    }
    
  private int _count = -1;
  
  }
