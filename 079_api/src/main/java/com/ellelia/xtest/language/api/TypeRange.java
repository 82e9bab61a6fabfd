package com.ellelia.xtest.language.api;

import java.math.BigInteger;

/**
 * The range of values of an integral (or boolean) type, computed from its size and signedness. A
 * type of unknown size is treated as a signed 64 bit type.
 */
public class TypeRange {

  private static final int _DEFAULT_BITS = 64;

  private final BigInteger _min;
  private final BigInteger _max;
  private final int _bits;
  private final boolean _bUnsigned;

  public TypeRange( IModelGeneralType type ) {
    // Typedefs, volatile, const and atomic are removed so an alias gets the range of its
    // underlying type.
    IModelGeneralType stripped = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( type );
    int bits = _DEFAULT_BITS;
    // A null type, or a size of zero or less, keeps the signed 64 bit default.
    if( stripped != null && stripped.getSize() > 0 ) {
      ILanguageDialect dialect = stripped.getLanguageDialect();
      // Size times bits per byte; for example a size of 4 with 8 bit bytes gives 32 bits. A
      // missing dialect counts as 8.
      bits = stripped.getSize() * ( dialect != null ? dialect.getSizeOfByte() : 8 );
    }
    _bits = bits;
    _bUnsigned = UModelGeneralType.isBoolean( stripped ) || UModelGeneralType.isUnsigned( stripped );
    // A boolean is always [0, 1] whatever its size, while getBits still reports the computed size.
    if( UModelGeneralType.isBoolean( stripped ) ) {
      _min = BigInteger.ZERO;
      _max = BigInteger.ONE;
    } else if( _bUnsigned ) {
      _min = BigInteger.ZERO;
      // For 8 bits this is [0, 255].
      _max = BigInteger.ONE.shiftLeft( bits ).subtract( BigInteger.ONE );
    } else {
      // For 8 bits this is [-128, 127].
      _min = BigInteger.ONE.shiftLeft( bits - 1 ).negate();
      _max = BigInteger.ONE.shiftLeft( bits - 1 ).subtract( BigInteger.ONE );
    }
  }

  public BigInteger getMin() {
    return _min;
  }

  public BigInteger getMax() {
    return _max;
  }

  /**
   * Returns the number of bits of the type.
   */
  public int getBits() {
    return _bits;
  }

  /**
   * Tells whether the (integral) type is unsigned; see {@link UModelGeneralType#isUnsigned}.
   */
  public static boolean isUnsigned( IModelGeneralType type ) {
    return UModelGeneralType.isUnsigned( type );
  }

  public boolean isUnsigned() {
    return _bUnsigned;
  }

  /**
   * Returns the number of values in the range (max - min + 1).
   */
  public BigInteger getRangeSize() {
    // For a signed 8 bit type, 127 - (-128) + 1 = 256.
    return _max.subtract( _min ).add( BigInteger.ONE );
  }

  @Override
  public String toString() {
    return "[" + _min + ", " + _max + "]";
  }
}
