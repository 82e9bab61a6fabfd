/*
 * Holds one reported source position as an input plus a range. Equality and hashing use both
 * parts, so repeated reports of the same spot collapse into one entry in the sets that collect
 * them.
 */
package com.ellelia.xtest.cpp.analyzer.global.util;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;

public class Location {

  ITestableInput input;
  SourceRange range;

  public Location(ITestableInput input, SourceRange range) {
    this.input = input;
    this.range = range;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Location)) {
      return false;
    }
    Location toCompare = (Location)obj;
    // Each part is compared with null handled, so two Locations whose fields are both null are
    // equal.
    return (input == null ? toCompare.input == null : input.equals(toCompare.input)) &&
            (range == null ? toCompare.range == null : range.equals(toCompare.range));
  }

  /**
   * @return the input
   */
  public ITestableInput getInput() {
    return input;
  }

  /**
   * @return the range
   */
  public SourceRange getRange() {
    return range;
  }

  @Override
  public int hashCode() {
    int hash = input!=null?input.hashCode():0;
    // Null parts count as 0, and the input hash is multiplied by 37 before the range hash is
    // added, which keeps equal Locations on equal hashes.
    hash = 37*hash + (range!=null?range.hashCode():0);
    return hash;
  }
}
