package com.ellelia.xtest.flowanalysis.rules.util;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Immutable closed interval [low, high] of integers. An unbounded side is held as
 * {@link #NEGATIVE_INFINITY} or {@link #POSITIVE_INFINITY}, so bounds can always be compared.
 */
public final class IntegerInterval implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Stands for an unbounded low side; lower than any value of any integral type. */
  public static final BigInteger NEGATIVE_INFINITY = BigInteger.ONE.shiftLeft( 1024 ).negate();

  /** Stands for an unbounded high side; higher than any value of any integral type. */
  public static final BigInteger POSITIVE_INFINITY = BigInteger.ONE.shiftLeft( 1024 );

  private final BigInteger _low;
  private final BigInteger _high;

  /**
   * Bounds beyond the sentinels are clamped to them, so for example 2^1024 + 5 is stored as
   * POSITIVE_INFINITY and still counts as unbounded.
   */
  private IntegerInterval( BigInteger low, BigInteger high ) {
    _low = low.compareTo( NEGATIVE_INFINITY ) < 0 ? NEGATIVE_INFINITY : low;
    _high = high.compareTo( POSITIVE_INFINITY ) > 0 ? POSITIVE_INFINITY : high;
  }

  /**
   * Creates the interval [low, high]; a null bound means that side is unbounded.
   */
  public static IntegerInterval create( BigInteger low, BigInteger high ) {
    // A null bound maps to its sentinel, so create(null, 9) prints as [-inf, 9].
    return new IntegerInterval( low == null ? NEGATIVE_INFINITY : low, high == null ? POSITIVE_INFINITY : high );
  }

  public BigInteger getLow() {
    return _low;
  }

  public BigInteger getHigh() {
    return _high;
  }

  /**
   * Compared by equals against the sentinel; a bound clamped to it also counts as infinite.
   */
  public boolean isLowInfinite() {
    return NEGATIVE_INFINITY.equals( _low );
  }

  public boolean isHighInfinite() {
    return POSITIVE_INFINITY.equals( _high );
  }

  /**
   * Tells whether the interval holds exactly one value.
   */
  public boolean isConstant() {
    return _low.equals( _high );
  }

  public boolean contains( BigInteger value ) {
    // Both ends are inclusive: [0, 9] contains 0 and 9.
    return _low.compareTo( value ) <= 0 && _high.compareTo( value ) >= 0;
  }

  public boolean contains( IntegerInterval other ) {
    return _low.compareTo( other._low ) <= 0 && _high.compareTo( other._high ) >= 0;
  }

  public boolean intersects( IntegerInterval other ) {
    // With closed bounds, [0, 5] and [5, 9] intersect at 5. A null interval never intersects.
    return other != null && _low.compareTo( other._high ) <= 0 && other._low.compareTo( _high ) <= 0;
  }

  /**
   * Returns the common part of both intervals, or null when they do not intersect.
   */
  public IntegerInterval intersectWith( IntegerInterval other ) {
    if( other == null || !intersects( other ) ) {
      return null;
    }
    return new IntegerInterval( _low.max( other._low ), _high.min( other._high ) );
  }

  /**
   * Returns the smallest interval holding both intervals.
   */
  public IntegerInterval union( IntegerInterval other ) {
    // A null other leaves this interval unchanged. Any gap is filled: [0, 2] with [5, 9] gives [0,
    // 9].
    if( other == null ) {
      return this;
    }
    return new IntegerInterval( _low.min( other._low ), _high.max( other._high ) );
  }

  /**
   * Returns the values of this interval outside <code>other</code>: element 0 holds the part below
   * <code>other</code>, element 1 the part above it; an element is null when there is no such part.
   */
  public IntegerInterval[] subtract( IntegerInterval other ) {
    IntegerInterval[] aResult = new IntegerInterval[2];
    if( other == null || !intersects( other ) ) {
      // Without overlap the whole interval lies on one side. If it is below other it goes into
      // element 0; otherwise, including for a null other, it goes into element 1.
      if( other != null && _high.compareTo( other._low ) < 0 ) {
        aResult[0] = this;
      } else {
        aResult[1] = this;
      }
      return aResult;
    }
    if( _low.compareTo( other._low ) < 0 ) {
      // Bounds are inclusive, so the parts stop one short of other: [0, 9] minus [3, 5] gives [0,
      // 2] and [6, 9].
      aResult[0] = new IntegerInterval( _low, other._low.subtract( BigInteger.ONE ) );
    }
    if( _high.compareTo( other._high ) > 0 ) {
      aResult[1] = new IntegerInterval( other._high.add( BigInteger.ONE ), _high );
    }
    return aResult;
  }

  /**
   * Returns the interval moved by <code>delta</code>; unbounded sides stay unbounded.
   */
  public IntegerInterval shift( BigInteger delta ) {
    // Sentinels are not moved, so [-inf, 4] shifted by 3 is [-inf, 7]. A finite bound pushed past
    // a sentinel is clamped by the constructor.
    return new IntegerInterval( isLowInfinite() ? _low : _low.add( delta ), isHighInfinite() ? _high : _high.add( delta ) );
  }

  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof IntegerInterval ) ) {
      return false;
    }
    IntegerInterval other = (IntegerInterval)obj;
    return _low.equals( other._low ) && _high.equals( other._high );
  }

  @Override
  public int hashCode() {
    return _low.hashCode() * 31 + _high.hashCode();
  }

  @Override
  public String toString() {
    return "[" + ( isLowInfinite() ? "-inf" : _low.toString() ) + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
           + ( isHighInfinite() ? "+inf" : _high.toString() ) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
