package com.ellelia.xtest.common.text;

/**
 * A half-open range [offset, offset + length). The fields are public, so the non-negative checks
 * only apply through the constructors and setLength.
 */
public class Position
{

  /**
   * The offset of this position.
   */
  public int offset = 0;

  /**
   * The length of this position.
   */
  public int length = 0;

  /**
   * Indicates whether the position is deleted.
   */
  public boolean isDeleted = false;

  /**
   * Creates a new Position object with the given offset and a length of 0.
   * 
   * @param offset
   *          The offset for the new position
   */
  public Position(int offset)
  {
    this(offset, 0);
  }

  /**
   * Creates a new Position object with the given offset and length.
   * 
   * @param offset
   *          The offset for the new position
   * @param length
   *          The length for the new position
   */
  public Position(int offset, int length)
  {
    if (offset < 0 || length < 0) {
      throw new IllegalArgumentException("offset " + offset + "length " + length);
    }
    this.offset = offset;
    this.length = length;
  }

  protected Position()
  {
  }

  @Override
  public int hashCode()
  {
    // Example: offset 1, length 2 gives 0x01020000. The deleted flag is not used, as in equals.
    return (offset << 24) | (length << 16);
  }

  public void delete()
  {
    this.isDeleted = true;
  }

  public void undelete()
  {
    this.isDeleted = false;
  }

  @Override
  public boolean equals(Object other)
  {
    // Only offset and length are compared; the deleted flag is ignored. For a non-Position
    // argument, Object.equals compares identity, so the result is false.
    if (other instanceof Position) {
      Position rp = (Position)other;
      if (rp.offset == this.offset && rp.length == this.length) {
        return true;
      }
      return false;
    }
    return super.equals(other);
  }

  /**
   * Gets the length of this position.
   * 
   * @return The length of this position
   */
  public int getLength()
  {
    return length;
  } // getLength()

  /**
   * Gets the offset of this position.
   * 
   * @return The offset of this position
   */
  public int getOffset()
  {
    return offset;
  } // getOffset

  /**
   * Returns true if the given offset is within the position (offset intervall).
   * Returns false if the offset is equal to the end of the intervall.
   * 
   * @param offset
   *          The offset to be checked
   * @return <br>
   *         <code>true</code> if offset lies within this position, <br>
   *         <code>false</code> otherwise
   */
  public boolean includes(int offset)
  {
    if (isDeleted) {
      return false;
    }
    // Half-open: offset 5, length 3 includes 5, 6 and 7 but not 8. A zero-length position includes
    // nothing.
    if (this.offset <= offset && offset < this.offset + this.length) {
      return true;
    }
    return false;
  } // includes(int)

  /**
   * Returns true if the given range overlaps with this position.
   * Deleted positions never overlap.
   * 
   * @param rangeOffset
   *          The offset of the range
   * @param rangeLength
   *          The length of the range
   * @return <br>
   *         <code>true</code> if the range overlaps with this position, <br>
   *         <code>false</code> otherwise
   */
  public boolean overlapsWith(int rangeOffset, int rangeLength)
  {
    if (isDeleted) {
      return false;
    }
    final int end1 = rangeOffset + rangeLength;
    final int end2 = this.offset + this.length;
    // Empty ranges act as points. Position (5,0) overlaps range (5,3) but not (2,3), because 5 is
    // not below the end 5. Two empty ranges overlap only at the same offset.
    if (rangeLength > 0) {
      if (this.length > 0) {
        // both non-empty: half-open intervals intersect
        if (this.offset >= end1 || rangeOffset >= end2) {
          return false;
        } else {
          return true;
        }
      } else {
        // empty position inside the range
        if (rangeOffset <= this.offset && this.offset < end1) {
          return true;
        } else {
          return false;
        }
      }
    } else {
      if (this.length > 0) {
        // empty range inside the position
        if (this.offset <= rangeOffset && rangeOffset < end2) {
          return true;
        } else {
          return false;
        }
      } else {
        // both empty: same offset
        if (this.offset == rangeOffset) {
          return true;
        } else {
          return false;
        }
      }
    }
  }

  /**
   * @return <br>
   *         <code>true</code> if this position is deleted, <br>
   *         <code>false</code> otherwise
   */
  public boolean isDeleted()
  {
    return isDeleted;
  } // isDeleted()

  /**
   * Sets the length for the position.
   * 
   * @param length
   *          The new length
   */
  public void setLength(int length)
  {
    if (length < 0) {
      throw new IllegalArgumentException("length " + length);
    }
    this.length = length;
  } // setLength(int)

  /**
   * Sets the offset for the position.
   * 
   * @param offset
   *          The new offset
   */
  public void setOffset(int offset)
  {
    if (this.length < 0) {
      throw new IllegalArgumentException("offset " + offset);
    }
    this.offset = offset;
  } // setOffset(int)

  /**
   * Returns a string representation for this Position.
   * 
   * @return A string representation for this Position
   */
  @Override
  public String toString()
  {
    String position = "offset: " + offset + ", length: " + length; //$NON-NLS-1$ //$NON-NLS-2$
    if (this.isDeleted) {
      position += " (deleted)"; //$NON-NLS-1$
    }
    return position;
  }
}//Position
