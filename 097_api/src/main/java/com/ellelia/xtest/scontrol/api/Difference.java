package com.ellelia.xtest.scontrol.api;

import java.io.Serializable;
import java.util.List;

/**
 * Represents the difference between two planes.
 */
public class Difference implements Serializable
  {
  public static final char ADD = 'a';
  public static final char DELETE = 'd';
  public static final char CHANGE = 'c';
  public static final char UNCHANGED = 'u';

  public Difference(int nLeftStart, int nLeftEnd, int nRightStart, int nRightEnd, char nType) {
    this._leftStart = nLeftStart;
    this._leftEnd =  nLeftEnd;
    this._rightStart = nRightStart;
    this._rightEnd = nRightEnd;
    this._type = nType;
  }

  /**
   * Gets left plane beginning line number.
   */
  public int getLeftStart(){
    return _leftStart;
  }

  /**
   * Gets left plane end line number.
   */
  public int getLeftEnd(){
    return _leftEnd;
  }

  /**
   * Gets right plane beginning line number.
   */
  public int getRightStart(){
    return _rightStart;
  }

  /**
   * Gets right plane end line number.
   */
  public int getRightEnd(){
    return _rightEnd;
  }
  
  /**
   * Gets the type of difference.
   * @see #ADD
   * @see #DELETE
   * @see #CHANGE
   * @see #UNCHANGED
   */
  public char getType(){
    return _type;
  }
  
  /**
   * Returns <code>String</code> representation of this difference.
   * Format is lStart,lEnd{action}rStart,rEnd
   */
  @Override
  public String toString() {
    // The initial capacity is only a sizing hint; longer numbers grow the buffer.
    StringBuffer sb = new StringBuffer(12);
    sb.append(_leftStart);
    sb.append(',');
    sb.append(_leftEnd);
    sb.append(_type);
    sb.append(_rightStart);
    sb.append(',');
    sb.append(_rightEnd);
    return sb.toString();
  }
  
  @Override
  public int hashCode() {
    // Hashing the string form keeps hashCode consistent with equals, which compares the same five
    // fields.
    return toString().hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Difference))
    {
      return false;
    }
    Difference diff = (Difference)o;
    if (getType() == diff.getType() &&
        getLeftStart() == diff.getLeftStart() &&
        getLeftEnd() == diff.getLeftEnd() &&
        getRightStart() == diff.getRightStart() &&
        getRightEnd() == diff.getRightEnd())
      return true;
    return false;
  }

  /**
   * Adds what lines from the right plane were modified to the given list.
   * Note that if the difference represents only deleted lines then nothing is added
   * and the list can be unchanged.
   * @param changedLines <code>List</code> to put changed lines into.
   * @see Integer the objects added to <code>changedLines</code> are <code>Integer</code>
   */
  public void addChangedLines(List<Integer> changedLines) {
    // A DELETE has no lines on the right plane, so the right range is ignored.
    if (getType() == DELETE)
      return; // no modified line on plane 2 to add
    int nEnd = getRightEnd();
    // Both ends are inclusive: a right range of 4,6 adds 4, 5 and 6.
    for (int i = getRightStart(); i <= nEnd; ++i)
      changedLines.add(Integer.valueOf(i));
  }
  
  private int _leftStart;
  private int _leftEnd;
  private int _rightStart;
  private int _rightEnd;
  private char _type;
  
  private static final long serialVersionUID = 1L;
  
}
