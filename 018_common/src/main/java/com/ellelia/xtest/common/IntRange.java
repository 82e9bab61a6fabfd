package com.ellelia.xtest.common;

/**
 * Represents an inclusive numeric range of integers.
 */
public class IntRange
{
  /**
   * Both ends are inclusive, and begin <= end is not checked. With begin > end, contains is always
   * false.
   */
  private final int _begin;
  private final int _end;

  /**
   * Constructor
   * @param begin Start of range
   * @param end End of range
   */
  public IntRange( int begin, int end )
  {
    _begin = begin;
    _end = end;
  }

  /**
   * Returns true if this range contains a given integer
   * @param pos the integer to check
   * @return true if this range contains a given integer
   */
  public boolean contains( int pos )
  {
    if( pos >= _begin && pos <= _end ) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Returns true if this range contains any integer in the given list
   * @param p the integers to check, may be <code>null</code>
   * @return true if this range contains any integer in the given list
   */
  public boolean containsAny( int[] p )
  {
    if( p == null ) {
      return false;
    }

    for( int element : p ) {
      if( contains( element ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the start of this range.
   * @return start of this range
   */
  public int getBegin()
  {
    return _begin;
  }

  /**
   * Returns the end of this range
   * @return end of this range
   */
  public int getEnd()
  {
    return _end;
  }

  /**
   * Returns the size of this range; this is the difference between
   * the end of this range and the beginning (plus one).
   * @return size of this range
   */
  public int size()
  {
    // [3,5] has size 3. An inverted range gives zero or less, and [Integer.MIN_VALUE,
    // Integer.MAX_VALUE] overflows to 0.
    return _end - _begin + 1;
  }

  @Override
  public boolean equals( Object object )
  {
    if( object instanceof IntRange ) {
      IntRange other = (IntRange)object;
      if( _begin == other._begin && _end == other._end ) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    // Combines both ends, so equal ranges always hash alike.
    int result = 17;
    result = 37*result + _begin;
    result = 37*result + _end;
    return result;
  }

  @Override
  public String toString()
  {
    return new StringBuilder( "[IntRange] " ) //$NON-NLS-1$
      .append( getBegin() )
      .append( ':' )
      .append( getEnd() )
      .toString();
  }

  /** Empty array of ranges.  This array should be treated as 'read-only' */
  public static final IntRange[] EMPTY = new IntRange[0];
}
