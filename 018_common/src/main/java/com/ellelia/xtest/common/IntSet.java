package com.ellelia.xtest.common;

import java.util.BitSet;

/**
 * Some basic conversion functions for converting to and from integer arrays and bitsets.
 *
 */
public final class IntSet
{
  /**
   * Converts a set of numbers as integers to a bitset.  It is assumed that all of the values of the
   * int array are between zero and <code>Integer.MAX_VALUE</code>.  If that is not the case,
   * problems will arise.
   *
   * @param aIntArray Array of integers to be converted to a bitset.
   * @return Results of converting the input to a BitSet.
   */
  public static BitSet toBitSet( int[] aIntArray ) {
    BitSet bitSet = new BitSet();
    for( int i = 0, length = aIntArray.length; i < length; i++ ) {
      // A negative value makes BitSet.set throw IndexOutOfBoundsException.
      bitSet.set( aIntArray[i] );
    }
    return bitSet;
  }

  /**
   * Converts a BitSet to a set of integers.
   *
   * @param bitSet Set to be converted into integers.
   * @return An array of integers.
   */
  public static int[] toIntArray( BitSet bitSet ) {
    int q = 0;
    // length() is the highest set bit plus one, so every set index fits. For {2, 5} it is 6 and
    // the result is [2, 5], in ascending order.
    int[] aArray = new int[bitSet.length()];
    for( int i = 0; i < aArray.length; i++ ) {
      if( bitSet.get( i ) ) {
        aArray[q] = i;
        q++;
      }
    }
    int[] aResult = new int[q];
    // Only the q filled slots are copied.
    System.arraycopy( aArray, 0, aResult, 0, q );
    return aResult;
  }

  private IntSet()
  {
    // Prevent instantiation.
  }
}
