/*
 * Tracks the minimum, maximum, integer average and count of the non-negative values passed to
 * next. A value of -1 in the minimum, maximum or average means no value has arrived yet.
 */
package com.ellelia.xtest.common.diagnostic;

/**
 * Simple implementation of the minimum/average/maximum integer averager.
 */
public final class MinMaxAvgCounter extends BaseCounter
  {

  public MinMaxAvgCounter( String sCategory, String sName )
    {
    super( sCategory, sName );

    _minValue = -1;
    _maxValue = -1;
    _avgValue = -1;
    _totalSum = 0;
    _count = 0;
    }

  public int next( int value )
    {
    // Negative values are logged and never reach the statistics; the unchanged count is returned.
    if( value < 0 )
      {
      Logger.getLogger().errorTrace( "Illegal incoming value: " + value );
      return _count;
      }

    // A negative minimum means none is set yet, so the first accepted value becomes the minimum.
    if( _minValue < 0 || value < _minValue )
      {
      _minValue = value;
      }

    if( value > _maxValue )
      {
      _maxValue = value;
      }

    ++_count;
    _totalSum += value;
    // The sum is a long, so it can grow past the int range; the average truncates, e.g. 3 and 4
    // give a sum of 7, a count of 2 and an average of 3.
    _avgValue = (int)( _totalSum / _count );
    return _count;
    }

  public int getMinValue()
    {
    return _minValue;
    }

  public int getMaxValue()
    {
    return _maxValue;
    }

  public int getAvgValue()
    {
    return _avgValue;
    }

  public int getCount()
    {
    return _count;
    }

  public String toString()
    {
    return getCategory() + '.' + getName() + ": Min = " + _minValue + "  Max = " + _maxValue + "  Avg = " + _avgValue + "  Total = " + _totalSum + "  Count = " + _count;
    }

  private int _minValue = -1;
  private int _maxValue = -1;
  private int _avgValue = -1;
  private long _totalSum = -1;
  private int _count = -1;

  }
