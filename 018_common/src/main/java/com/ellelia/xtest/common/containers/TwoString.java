/*
 * Immutable pair of strings, either of which may be null, usable as a key: equals and hashCode
 * compare both strings in order, treating two nulls as equal.
 */
package com.ellelia.xtest.common.containers;

public class TwoString {

  private final String _firstString;
  private final String _secondString;

  public TwoString(String sFirstString, String sSecondString) {
    _firstString = sFirstString;
    _secondString = sSecondString;
  }

  public String getFirstString() {
    return _firstString;
  }

  public String getSecondString() {
    return _secondString;
  }

  @Override
  public String toString() {
    StringBuffer sbResult = new StringBuffer();
    // StringBuffer appends a null field as the text null.
    sbResult.append(_firstString).append(':').append(_secondString);
    return sbResult.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null string contributes 0, so ("a", null) hashes to 31*(31+97)+0 = 3968.
    result = prime * result + ((_firstString == null) ? 0 : _firstString.hashCode());
    result = prime * result + ((_secondString == null) ? 0 : _secondString.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof TwoString)) {
      return false;
    }
    TwoString other = (TwoString) obj;
    // Each field is compared null-safely, so two pairs both holding null in the same slot are
    // equal.
    if (_firstString == null) {
      if (other._firstString != null) {
        return false;
      }
    } else if (!_firstString.equals(other._firstString)) {
      return false;
    }
    if (_secondString == null) {
      if (other._secondString != null) {
        return false;
      }
    } else if (!_secondString.equals(other._secondString)) {
      return false;
    }
    return true;
  }

}
