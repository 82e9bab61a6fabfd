package com.ellelia.xtest.common.math;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * A fraction num/total shown as a percentage. The constructor only checks num <= total; add() and
 * reduce() change the fields directly.
 */
public class PercentInfo implements Comparable, Cloneable {
  // public constants ...............................................................................
  public static final int _S_MAX_PERCENT = 100;
  public static final PercentInfo PI_ZERO = new PercentInfo( 0, 1 );
  public static final PercentInfo PI_ONE = new PercentInfo( 1, 1 );
  // constructors ...................................................................................
  public PercentInfo() {
    // 0/0 means no data: getRoundedPercent gives 100, and compareTo orders it after every nonzero
    // total.
    this( 0, 0 );
  }
  
  /**
   * Constructor for PercentInfo
   * @param num - numerator
   * @param total - denominator
   */
  public PercentInfo( int num, int total ) {
    // Only num > total is rejected; negative values and a zero total are accepted.
    if( num > total ) {
      throw new IllegalArgumentException( String.valueOf(num) + " > " + total );
    }
    _num = num;
    _total = total;
  }

  /**
   * Copy constructor. 
   * @param pi - percent info to copy
   */
  public PercentInfo( PercentInfo pi ) {
    this( pi._num, pi._total );
    // The label is copied separately because the delegated constructor does not take it.
    _labelIfZero = pi._labelIfZero;
  }

  /**
   * Add another percent object to this one.
   * @param pi - the object to add
   */
  public void add( PercentInfo pi ) {
    // Sums numerators and denominators separately: 1/2 plus 3/4 gives 4/6, not the sum of the
    // fractions. A non-null label from pi replaces this one; a null label leaves it as it is.
    _num += pi.getNum();
    _total += pi.getTotal();
    String liz = pi.getLabelIfZero();
    if( liz != null ) {
      _labelIfZero = liz;
    }
  }

  /**
   * Get the numerator.
   * @return number used as numerator in percent calculation
   */
  public int getNum() { return _num; }

  /**
   * Get the denominator.
   * @return number used as denominator in percent calculation
   */
  public int getTotal() { return _total; }

  /**
   * Get the rounded percentage.
   * @return the rounded percentage, 100 if the denominator is 0
   */
  public int getRoundedPercent() {
    return UMath.roundedPercent( _num, _total );
  }

  /**
   * Print the percent with a label attached.
   * @param label - the label
   * @return the display String
   */
  public String fullPercent( String label ) {
    return UString.fullPercent( _num, _total, label, _labelIfZero );
  }

  /**
   * Sets the label used when the total is 0.
   * @param label - percent label
   */
  public void setLabelIfZero( String label ) {
    _labelIfZero = label;
  }

  /**
   * Accessor for getting the label to display if _total is zero. 
   * @return labelIfZero - Label to display. 
   */
  private String getLabelIfZero() {
    return _labelIfZero;
  }

  // display stuff ................................................................................
  public String toString() {
    return getDisplay();
  }
  
  /**
   * Return a String displaying this object.
   * @return the display String
   */
  public String getDisplay() {
    return fullPercent( "" );
  }

  // comparison and unfolding of division
  // .................................................
  public int compareTo( Object obj ) {
    PercentInfo pi = (PercentInfo)obj;

    // A zero total ranks above every nonzero total and equals any other zero total, so 0/0 and 5/0
    // compare as equal.
    if( _total == 0 || pi._total == 0 ) {
      if( _total == 0 ) {
        return( pi._total == 0 ? 0 : 1 );
      } else {
        return -1;
      }
    }

    // Cross-multiplication compares the fractions without dividing: 1/2 against 2/4 gives 1*4 -
    // 2*2 = 0, so they are equal. The sign is meaningful only for positive totals.
    long l_d = diff( pi );
    return (l_d < 0 ? -1 : (l_d > 0 ? 1 : 0));
  }

  private long diff( PercentInfo pi ) {
    // Widening to long before multiplying keeps the int products from overflowing.
    return (long)_num * (long)pi._total - (long)_total * (long)pi._num;
  }

  public boolean equals( Object other ) {
    return (other instanceof PercentInfo && this.compareTo( other ) == 0);
  }

  /**
   * Get the hashCode of a PercentInfo.
   * @return hashCode
   */

  public int hashCode() {
    // Equal fractions give the same quotient; every zero total counts as equal in compareTo.
    if( _total == 0 ) {
      return 0;
    }
    long bits = Double.doubleToLongBits( (double)_num / _total + 0.0 );
    return (int)(bits ^ (bits >>> 32));
  }

  /**
   * Returns a percent info object, reduced to its mathematical minimum.
   * This effectively reduces numbers back to their expressions if they
   * are of the form x/x, x/0, 0/x.
   * 
   * @return reuduced percent.
   */
  public PercentInfo reduce() {
    // Works on a copy, so this instance keeps its values; the copy keeps the label.
    PercentInfo pi = new PercentInfo( this );
    // gcd returns 0 when either side is 0, so x/0 and 0/x take the first branch.
    int i_g = UMath.gcd( _num, _total );
    if( i_g == 0 ) {
      // 0/x becomes 0/1, and x/0 becomes 0/0.
      pi._num = 0;
      if( pi._total != 0 ) {
        pi._total = 1;
      }
    } else {
      // Example: 6/8 has gcd 2, so it becomes 3/4.
      pi._num = pi._num / i_g;
      pi._total = pi._total / i_g;
    }

    return pi;
  }

  /**
   * Performs a shallow clone.
   */
  public final Object clone() throws CloneNotSupportedException {
    // The fields are primitives plus one String, so the shallow copy shares only the label.
    return super.clone();
  }
  
  /**
   * Safe version of clone().  Eliminates the CloneNotSupportedException.
   * @return a copy of this object, or null if cloning failed.
   */
  public final PercentInfo copy() {
    try {
      return (PercentInfo)this.clone();
    } catch( CloneNotSupportedException cnse ) {
      ParasoftLogger.getLogger().error( cnse ); //shouldn't happen.
    }

    return null;
  }

  private String _labelIfZero = null;
  private int _num;

  private int _total;
}
