/*
 * Immutable pair of ints usable as a map key: equality and hash both use the two values in order,
 * and toString renders them as first:second.
 */
package com.ellelia.xtest.common.containers;

public final class TwoInt {
  private final int _firstInt;
  private final int _secondInt;

  public TwoInt(int firstInt, int secondInt) {
    _firstInt = firstInt;
    _secondInt = secondInt;
  }

  public int getFirstInt() {
    return _firstInt;
  }

  public int getSecondInt() {
    return _secondInt;
  }

  @Override
  public int hashCode() {
    // Order matters: (1,2) hashes to 1+62=63 but (2,1) to 33; (32,0) and (1,1) both give 32, which
    // equals then tells apart.
    return _firstInt + 31 * _secondInt;
  }

  @Override
  public String toString() {
    StringBuffer sbResult = new StringBuffer();
    sbResult.append(_firstInt).append(':').append(_secondInt);
    return sbResult.toString();
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    } else if (!(object instanceof TwoInt)) {
      return false;
    }

    TwoInt pair = (TwoInt) object;
    if (_firstInt == pair._firstInt && _secondInt == pair._secondInt) {
      return true;
    }
    return false;
  }

}
