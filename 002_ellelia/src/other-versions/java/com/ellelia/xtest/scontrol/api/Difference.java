package com.ellelia.xtest.scontrol.api;

import java.io.Serializable;
import java.util.List;

/**
 * Represents single block of difference.
 */
public class Difference implements Serializable
{
  /**
   * Types of difference.
   */
  public static final char ADD       = 'a';
  /**
   * The constants are compared by value with getType(), so each code must stay distinct from the
   * others.
   */
  public static final char DELETE    = 'd';
  public static final char CHANGE    = 'c';
  public static final char UNCHANGED = 'u';

  private int _leftStart;
  private int _leftEnd;
  private int _rightStart;
  private int _rightEnd;
  private char _type;
  
  private static final long serialVersionUID = 1L;

  /**
   * Creates difference object.
   * @param leftStart start line in 'left' text file.
   * @param leftEnd number of last line in 'left' text file.
   * @param rightStart start line in 'right' text file.
   * @param rightEnd number of last line in 'right' text file.
   * @param type type of difference. Possible values are: {@link Difference#ADD},
   * {@link Difference#DELETE}, {@link Difference#CHANGE}.
   */
  public Difference( int leftStart, int leftEnd, int rightStart, int rightEnd, char type )
  {
    _leftStart = leftStart;
    _leftEnd = leftEnd;
    _rightStart = rightStart;
    _rightEnd = rightEnd;
    _type = type;
  }

  /**
   * Gets start line number in 'left' text file.
   * @return start line number in 'left' text file.
   */
  public int getLeftStart()
  {
    return _leftStart;
  }

  /**
   * Gets number of last line in 'left' text file.
   * @return number of last line in 'left' text file.
   */
  public int getLeftEnd()
  {
    return _leftEnd;
  }

  /**
   * Gets start line number in 'right' text file.
   * @return start line number in 'right' text file.
   */
  public int getRightStart()
  {
    return _rightStart;
  }

  /**
   * Gets number of last line in 'right' text file.
   * @return number of last line in 'right' text file.
   */
  public int getRightEnd()
  {
    return _rightEnd;
  }

  /**
   * Gets the type of difference. Possible values are: {@link #ADD},
   * {@link #DELETE}, {@link #CHANGE}.
   * @return the type of difference.
   */
  public char getType()
  {
    return _type;
  }

  @Override
  public String toString()
  {
    // The result looks like "3,5c4,6": left range, the type char, then the right range.
    StringBuffer sb = new StringBuffer(12);
    sb.append(_leftStart).append(',');
    sb.append(_leftEnd);
    sb.append(_type);
    sb.append(_rightStart).append(',');
    sb.append(_rightEnd);
    return sb.toString();
  }

  @Override
  public int hashCode()
  {
    // This hash agrees with equals, because two equal differences print the same string.
    return toString().hashCode();
  }

  @Override
  public boolean equals( Object o )
  {
    if( !(o instanceof Difference) ) {
      return false;
    }
    Difference diff = (Difference)o;
    if( getType()       == diff.getType()      &&
        getLeftStart()  == diff.getLeftStart() &&
        getLeftEnd()    == diff.getLeftEnd()   &&
        getRightStart() == diff.getRightStart() &&
        getRightEnd()   == diff.getRightEnd()) {
    	return true;
    }
    return false;
  }
  
  /**
   * Adds changed lines into the given list.
   * @param changedLines a list of integers that contains line numbers.
   */
  public void addChangedLines( List<Integer> changedLines )
  {
    // A DELETE only removes lines on the left, so it has no right-side lines to report.
    if( getType() == DELETE ) {
      return;
    }
    int rrEnd = getRightEnd();
    // Both ends are inclusive, so right 4..6 adds the lines 4, 5 and 6.
    for( int nLine = getRightStart(); nLine <= rrEnd; nLine++ ) {
      changedLines.add( new Integer( nLine ) );
    }
  }
}
