/*
 * Spreads a target amount over a fixed number of steps in whole numbers, carrying the remainder so
 * the steps add up exactly.
 */
package com.ellelia.xtest.common.progress;

/**
 * Convert between ticks count and ticks used by specified formula.
 * No rounding errors.
 */
public class TicksConverter
{
  private final long _stepsRequired;
  private final long _valueToReach;
  private long _rest = 0;
  
  public TicksConverter( long valueToReach, long stepsRequired )
  {
    _valueToReach = valueToReach;
    _stepsRequired = stepsRequired;
  }
  
  public long getSingleTickEquivalent()
  {
    long result = 0;
    // A negative target counts each step as 1; when the target is not negative and there are no
    // steps, each step counts 0.
    if( _valueToReach < 0 ) {
      result = 1;
    } else if( _stepsRequired > 0 ) {
      // The remainder carries to the next step, so 10 spread over 3 steps yields 3, 3, then 4.
      result = (_valueToReach+_rest) / _stepsRequired;
      _rest  = (_valueToReach+_rest) % _stepsRequired;
    }
    return result;
  }

  public long getTicksEquivalent( long numberOfTicks )
  {
    long result = 0;
    for( int i = 0 ; i < numberOfTicks; ++i ) {
      result += getSingleTickEquivalent();
    }
    return result;
  }

}
