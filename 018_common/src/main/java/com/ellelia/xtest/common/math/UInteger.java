package com.ellelia.xtest.common.math;

import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Integer utility class.
 */
public final class UInteger {
  private UInteger() {
  }

  /**
   * Range of integers to be cached by get(int) method.
   */
  static final int INTEGER_MIN = -255;
  /**
   * The cache spans -255..256 inclusive, which is 512 slots.
   */
  static final int INTEGER_MAX = 256;

  /* Cache of integers between INTEGER_MIN and INTEGER_MAX. */
  private static final Integer[] INTEGERS = new Integer[INTEGER_MAX - INTEGER_MIN + 1];

  /**
   * Boxing operation for primitive types.<br/>
   * <br/> Caches integer values between INTEGER_MIN and INTEGER_MAX.
   *
   * @param i a primitive integer value.
   * @return An Integer Object.
   */
  public static Integer get(int i) {
    // Slots fill lazily on first request, and later calls return the same instance. Example: -255
    // maps to offset 0, and 256 maps to offset 511.
    if (i >= INTEGER_MIN && i <= INTEGER_MAX) {
      int offset = i - INTEGER_MIN;
      if (INTEGERS[offset] == null)
        INTEGERS[offset] = i;
      return INTEGERS[offset];
    }
    // Outside the cached range, autoboxing decides whether an instance is reused.
    return i;
  }

  /**
   * Parses number string value.
   *
   * @param sValue string value number.
   * @return string converted to number or -1 if failed to convert.
   */
  public static int parseInt(String sValue) {
    return parseInt(sValue, -1);
  }

  /**
   * Parses number string value with default value.
   *
   * @param sValue       string value number.
   * @param defaultValue return value if fails to convert.
   * @return string converted to number or defaultValue if failed to convert.
   */
  public static int parseInt(String sValue, int defaultValue) {
    if (UString.isEmpty(sValue))
      return defaultValue;
    try {
      // Any exception, including a format error, logs a warning and yields defaultValue.
      return Integer.parseInt(sValue);
    } catch (Exception exc) {
      Logger.getLogger().warn("Could not parse int value from: " + sValue);
    }
    return defaultValue;
  }

  /**
   * Parses number string value with default value and radix.
   *
   * @param sValue       string value number.
   * @param radix        radix of the value
   * @param defaultValue return value if fails to convert.
   * @return string converted to number or defaultValue if failed to convert.
   */
  public static int parseInt(String sValue, int radix, int defaultValue) {
    // There is no empty check here: null or empty input throws inside parseInt and falls through
    // to defaultValue, logged at info level.
    try {
      return Integer.parseInt(sValue, radix);
    } catch (Exception exc) {
      Logger.getLogger().info("Could not parse int value from: " + UString.getNotNull(sValue));
    }
    return defaultValue;
  }

  /**
   * Cached zero integer.
   */
  public static final Integer ZERO = UInteger.get(0);

  /**
   * Checks if array elements is sorted.
   *
   * @param values Integer array to check.
   * @return false if integer array is not sorted.
   */
  public static boolean isSorted(int[] values) {
    // Non-decreasing order counts as sorted; empty and single-element arrays return true.
    for (int i = 0; i < values.length - 1; i++) {
      if (values[i] > values[i + 1])
        return false;
    }
    return true;
  }

  /**
   * Converts collection to integer array.
   *
   * @param collection input collection to be make as integer array.
   * @return Returns the elements in specified collection copied to an integer array.
   */
  public static int[] toIntArray(Collection<Integer> collection) {
    // The array is sized from size(), and exactly that many elements are read; a null element
    // throws when unboxed.
    int[] aResult = new int[collection.size()];
    Iterator<Integer> it = collection.iterator();
    for (int i = 0; i < aResult.length; i++) {
      aResult[i] = it.next().intValue();
    }
    return aResult;
  }

  /*
   * toIntList
   *
   *
   * Converts a integer array to an integer list.
   *
   * @param  a  the array containing the integer values to add to the new list
   * @return  an ArrayList containing the integers found in the integer array
   */
  public static List<Integer> toIntList(int[] a) {
    List<Integer> result = new ArrayList<Integer>();
    for (int i : a)
      result.add(i);
    return result;
  }

  /**
   * Check that the value is between (inclusive) the two values.
   *
   * @param value  - the value to be checked
   * @param start  - start of the range to be tested
   * @param finish - end of the range to be tested
   * @return true if the value is between the two values.
   */
  public static boolean betweenInclusive(int value, int start, int finish) {
    return value >= start && value <= finish;
  }

  /**
   * Compare two int values.
   *
   * @param left  the first number to compare.
   * @param right the second number to compare.
   * @return -1 if left is less than right, 0 if equal, 1 if left is greater than right.
   */
  public static int compare(int left, int right) {
    return (left < right) ? -1 : ((left == right) ? 0 : 1);
  }

  /**
   * Write int in packed format (varint). Negative numbers are regarded as large numbers, which may
   * lead to problems.
   *
   * @param value	An unsigned int.
   * @param buffer where data will be written.
   * @param offset in the buffer at which data should be written.
   * @return the new offset at which next value should be written.
   */
  public static int writeUInt(int value, byte[] buffer, int offset) {
    // Big-endian 7-bit groups: every byte except the last has the 0x80 continuation bit set. The
    // buffer needs room for up to 5 bytes. Example: 300 is written as 0x82 0x2C.
    if ((value & (~0x7F)) == 0) {
      buffer[offset++] = (byte) value;
    } else if ((value & (~0x3FFF)) == 0) {
      buffer[offset++] = (byte) ((value >>> 7) | 0x80);
      buffer[offset++] = (byte) (value & 0x7F);
    } else if ((value & (~0x1FFFFF)) == 0) {
      buffer[offset++] = (byte) ((value >>> 14) | 0x80);
      buffer[offset++] = (byte) (((value & 0x3F80) >>> 7) | 0x80);
      buffer[offset++] = (byte) (value & 0x7F);
    } else if ((value & (0xF0000000)) == 0) {
      buffer[offset++] = (byte) ((value >>> 21) | 0x80);
      buffer[offset++] = (byte) (((value & 0x1FC000) >>> 14) | 0x80);
      buffer[offset++] = (byte) (((value & 0x3F80) >>> 7) | 0x80);
      buffer[offset++] = (byte) (value & 0x7F);
    } else {
      // Five bytes, where the first holds the top 4 bits; every negative value takes this branch.
      buffer[offset++] = (byte) ((value >>> 28) | 0x80);
      buffer[offset++] = (byte) (((value & 0xFE00000) >>> 21) | 0x80);
      buffer[offset++] = (byte) (((value & 0x1FC000) >>> 14) | 0x80);
      buffer[offset++] = (byte) (((value & 0x3F80) >>> 7) | 0x80);
      buffer[offset++] = (byte) (value & 0x7F);
    }
    return offset;
  }

  /**
   * Reads int in packed format, as written by writeUInt.
   *
   * @param buffer	with data.
   * @param offset	at which data should be read from.
   * @param value	array whose first element receives the result.
   * @return the offset after the read value.
   */
  public static int readUInt(byte[] buffer, int offset, int[] value) {
    // Reads high-order groups first until a byte without 0x80, matching writeUInt. Example: 0x82
    // 0x2C gives (2 << 7) | 44 = 300. A five-byte negative value comes back intact because the
    // extra high bits shift out of the int.
    int result = 0;
    byte tmp;
    do {
      tmp = buffer[offset++];
      result <<= 7;
      result |= (tmp & 0x7F);
    } while ((tmp & 0x80) != 0);
    // The value comes back through value[0]; the return value is the next offset.
    value[0] = result;
    return offset;
  }
}
