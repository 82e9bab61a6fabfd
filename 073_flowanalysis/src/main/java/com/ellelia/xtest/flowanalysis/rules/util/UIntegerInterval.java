package com.ellelia.xtest.flowanalysis.rules.util;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.TypeRange;

import java.math.BigInteger;

/**
 * Helpers creating {@link IntegerInterval}s.
 */
public final class UIntegerInterval {

  private UIntegerInterval() {}

  /** The interval of all integers. */
  public static final IntegerInterval INFINITE_INTERVAL = IntegerInterval.create( null, null );

  /**
   * The interval holds exactly one value, with both bounds equal to it.
   */
  public static IntegerInterval createIntervalForConstant( BigInteger value ) {
    return IntegerInterval.create( value, value );
  }

  /**
   * Tells whether both sides of the interval are bounded.
   */
  public static boolean isFinite( IntegerInterval interval ) {
    return interval != null && !interval.isLowInfinite() && !interval.isHighInfinite();
  }

  /**
   * Returns the values a variable of the given integral type can hold, from the type's size in
   * bytes, the number of bits of a byte and its signedness; the infinite interval when the size is
   * unknown.
   */
  public static IntegerInterval getAllowableValuesBySizeAndSign( IModelGeneralType type, int sizeOfByte ) {
    int size = type == null ? 0 : type.getSize();
    if( size <= 0 || sizeOfByte <= 0 ) {
      return INFINITE_INTERVAL;
    }
    // A 4-byte type with 8-bit bytes gives 32 bits: unsigned 0..4294967295, signed
    // -2147483648..2147483647.
    int bits = size * sizeOfByte;
    BigInteger two = BigInteger.valueOf( 2 );
    if( TypeRange.isUnsigned( type ) ) {
      return IntegerInterval.create( BigInteger.ZERO, two.pow( bits ).subtract( BigInteger.ONE ) );
    }
    return IntegerInterval.create( two.pow( bits - 1 ).negate(), two.pow( bits - 1 ).subtract( BigInteger.ONE ) );
  }
}
