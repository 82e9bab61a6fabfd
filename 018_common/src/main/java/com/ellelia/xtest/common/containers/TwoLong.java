package com.ellelia.xtest.common.containers;

/**
 * Mutable-free pair of longs; it does not override equals or hashCode, so two pairs with the same
 * values are different hash keys.
 */
public class TwoLong
{

  /** Fields of given pair. */
  private long _firstLong = -1;
  /**
   * The -1 defaults are always replaced by the constructor.
   */
  private long _secondLong = -1;

  /**
   * Creates new pair of given fields.
   * 
   * @param firstLong
   *        first field.
   * @param secondLong
   *        second field.
   */
  public TwoLong( long firstLong, long secondLong ) {
    _firstLong = firstLong;
    _secondLong = secondLong;
  }

  /**
   * @return first long og given pair.
   */
  public long getFirstLong() {
    return _firstLong;
  }

  /**
   * @return second long of given pair.
   */
  public long getSecondLong() {
    return _secondLong;
  }

  @Override
  public String toString() {
    StringBuffer sbResult = new StringBuffer();
    sbResult.append( _firstLong ).append( ':' ).append( _secondLong );
    return sbResult.toString();
  }

}
