package com.ellelia.xtest.common.math;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 ** Math utilities.
 **/
public final class UMath
{
  private UMath() {}

  /**
   ** Minimum positive number, if one of the numbers is negative it returns only
   ** the positive one. When both are positive it returns the lower one, and
   ** when both negative it returns -1.
   **
   ** @param  i_a first integer number.
   ** @param  i_b second integer number.
   **
   ** @return minimum positive number.
   **/
  public static int minPositive(final int i_a, final int i_b)
  {
    // -1 means neither value is non-negative, and 0 counts as positive here. Example: (-3, 5)
    // gives 5, and (4, 2) gives 2.
    int i_out = -1;
    if(0 <= i_a) {
      if(0 > i_b) {
        i_out = i_a;
      } else {
        i_out = Math.min(i_a, i_b);
      }
    } else if(0 <= i_b) {
      i_out = i_b;
    }
    return i_out;
  }

  /**
   ** Computes the greatest common divisor using Euclid's algorithm.
   **
   ** @param  i_x The first number;
   ** @param  i_y      The second number.
   **
   ** @return GCD of the two numbers, or 0 if either one zero.
   **/
  public static int gcd(int i_x, int i_y)
  {
    i_x = Math.abs(i_x);
    i_y = Math.abs(i_y);
    // Either argument being 0 gives 0, not the other argument; PercentInfo.reduce relies on this
    // to detect x/0 and 0/x.
    if(0 == i_x || 0 == i_y) {
      return 0;
    }
    while(0 != i_y) {
      int i_t = i_x % i_y;
      i_x = i_y;
      i_y = i_t;
    }
    return i_x;
  }

  /** Error for floating point comparisons. **/
  private static final float F_ERR = 1.0E-9f;
  /** Error for double point comparisons. **/
  private static final double D_ERR = 1.0E-9;

  /**
   ** Is a withing the range of b plus or minus the error.
   **
   ** @param  f_a Should the range contain this number.
   ** @param  f_b Subtract f_error and add f_error. Find this range.
   **
   ** @return True if within range.
   **/
  public static boolean isEqual(float f_a, float f_b)
  {
    // The tolerance is absolute, not relative: the difference must be strictly below 1e-9.
    return (Math.abs(f_b - f_a) < F_ERR);
  }

  /**
   ** Is a withing the range of b plus or minus the error.
   **
   ** @param  d_a Should the range contain this number.
   ** @param  d_b Subtract d_error and add d_error. Find this range.
   **
   ** @return True if within range.
   **/
  public static boolean isEqual(double d_a, double d_b)
  {
    return (Math.abs(d_b - d_a) < D_ERR);
  }

  /**
   * Keeps the prec most significant decimal digits and zeroes the rest, truncating toward zero.
   * Example: val=123456, prec=2 first fits under 10^6, so it divides and multiplies by 10^4 to get
   * 120000. A negative prec returns val unchanged.
   */
  public static long capPrecision(final long val, final int prec)
  {
    if (prec < 0) {
      return val;
    }
    long l_ret = val;
    long l_ref = 0L;
    // Stops before LARGEST_POWER (18), so any val with |val| >= 10^17 comes back unchanged.
    for(int i_x = prec; (i_x < LARGEST_POWER); ++i_x)
    {
      if(Math.abs(val) < powerOfTen( i_x ))
      {
        l_ref = powerOfTen( (i_x - prec ));
        if (l_ref == 0L) {
          throw new IllegalArgumentException("val=" + val + ",prec=" + prec);
        }
        l_ret /= l_ref;
        l_ret *= l_ref;
        break;
      }
    }
    return l_ret;
  }

  /**
   * A negative power gives 0. Powers above 18 are clamped to 10^18, the largest power of ten a
   * long holds.
   */
  public static long powerOfTen(int power)
  {
    if (power<0) {
      return 0L;
    }
    if (power> LARGEST_POWER) {
      power= LARGEST_POWER;
    }
    long l_val = 1L;
    for(int i_x = 0; (i_x < power); ++i_x)
    {
      l_val *= 10L;
    }
    return(l_val);
  }

  public static double getPercent(long l_num, long l_total)
  {
    // A zero total gives 0 here, while roundedPercent gives 100 for the same case.
    if(0 == l_total)
    {
      return 0;
    }
    return ((double)l_num / (double)l_total) * MAX_PERCENT;
  }

  public static int roundedPercent(final int num, final int total)
  {
    // A zero total counts as complete and gives 100.
    if(0 == total)
    {
      return ONE_HUNDRED;
    }
    // Multiplying by a double first keeps num * 100 from overflowing int.
    double d_percent = num * D_ONE_HUNDRED / (double)total;
    long l_rd = Math.round(d_percent);
    // Rounding must not show 100 for unfinished work, so num below total is capped at 99. Example:
    // 999/1000 is 99.9, rounds to 100, and is returned as 99.
    if((l_rd == ONE_HUNDRED) && (num < total))
    {
      return ONE_HUNDRED - 1;
    }
    else if(l_rd <= Integer.MAX_VALUE)
    {
      return (int)l_rd;
    }
    else
    {
      // more than Integer.MAX_VALUE % : should not happen
      ParasoftLogger.getLogger()
                    .debug("Should not happen: " + num + '/' + total + " = " + l_rd + '%');
    }
    return ONE_HUNDRED;
  }

  public static int roundedPercent(final long num, final long total)
  {
    if(0 == total)
    {
      return ONE_HUNDRED;
    }
    // num * 100.0 converts num to double, so very large longs lose precision instead of
    // overflowing.
    double d_percent = num * D_ONE_HUNDRED / total;
    long l_rd = Math.round(d_percent);
    if((l_rd == ONE_HUNDRED) && (num < total))
    {
      return ONE_HUNDRED - 1;
    }
    else if(l_rd <= Integer.MAX_VALUE)
    {
      return (int)l_rd;
    }
    else
    {
      // more than Integer.MAX_VALUE % : should not happen
      ParasoftLogger.getLogger()
                    .debug("Should not happen: " + num + '/' + total + " = " + l_rd + '%');
    }
    return ONE_HUNDRED;
  }

  public static int compareTo(final int i_x, final int i_y)
  {
    return i_x == i_y ? 0 : (i_x < i_y ? -1 : 1);
  }

  public static boolean isZero(final Number number)
  {
    // BigInteger and BigDecimal are checked exactly. Other types go through longValue, which drops
    // fractions, so a Double of 0.5 counts as zero.
    if (number instanceof BigInteger) return BigInteger.ZERO.equals(number);
    if (number instanceof BigDecimal) return (0 == BigDecimal.ZERO.compareTo((BigDecimal) number));

    long longValue= number.longValue();
    return (0 == longValue);
  }

  public static boolean isPositive(final BigDecimal bigDecimal)
  { return isGreaterThan(bigDecimal, BigDecimal.ZERO); }

  public static boolean isNegative(final BigDecimal bigDecimal)
  { return isLessThan(bigDecimal, BigDecimal.ZERO); }

  public static boolean isGreaterThan(final BigDecimal bigDecimal, final BigDecimal secondBigDecimal)
  {
    return 0 < bigDecimal.compareTo(secondBigDecimal);
  }

  public static boolean isLessThan(final BigDecimal bigDecimal, final BigDecimal secondBigDecimal)
  {
    return 0 > bigDecimal.compareTo(secondBigDecimal);
  }

  public static int intValue(BigInteger number)
  {
    if (INT_BIT_LIMIT < number.bitLength()) {
      throw new ParasoftRuntimeException("The number is too big");
    }
    return number.intValue();
  }

  public static long longValue(BigInteger number)
  {
    if (LONG_BIT_LIMIT < number.bitLength()) {
      throw new ParasoftRuntimeException("The number is too big");
    }
    return number.longValue();
  }

  private static final double MAX_PERCENT = 100.0;
  private static final int ONE_HUNDRED = 100;
  private static final double D_ONE_HUNDRED = 100.0;
  /**
   * The digit count of Long.MAX_VALUE minus one: 19 - 1 = 18.
   */
  private static final int LARGEST_POWER =
    Long.valueOf(Long.MAX_VALUE).toString().length() - 1;
  /** Bit length above which a {@code BigInteger} is rejected by {@link #longValue(BigInteger)}. */
  private static final int LONG_BIT_LIMIT = Long.SIZE - 1;
  /** Bit length above which a {@code BigInteger} is rejected by {@link #intValue(BigInteger)}. */
  private static final int INT_BIT_LIMIT = Integer.SIZE - 1;
}
