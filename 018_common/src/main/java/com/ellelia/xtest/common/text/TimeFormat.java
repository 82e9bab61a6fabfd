package com.ellelia.xtest.common.text;

import com.ellelia.xtest.common.math.UMath;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;

/**
 * Formatting and parsing Java object representations of time
 * measurements.  Objects of this type parse and format numbers to
 * return a string representation of the number of nanoseconds which
 * it represents according to its pattern.  A second format is
 * applied to determine the actual output time unit and the resulting
 * value in these units to be displayed (e.g., 2.3 ms, 47.6 h,
 * 0.4 d, etc.)
 * 
 */
public class TimeFormat extends DecimalFormat
{
  private static final double _S_D_TEN = 10;
  /**
   * -1 when no precision is given; it is passed through to UMath.capPrecision unchanged.
   */
  private int _precision = -1;  
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Constructs a TimeFormat for formatting and parsing time
   * measurements according to the default locale for display.
   */
  public TimeFormat()
  {
    super();
  } 
  
  /**
   * Constructs a TimeFormat for formatting and parsing time
   * measurements according to the default locale for display using a
   * custom format pattern.
   * 
   * @param pattern The pattern for this DecimalFormat.
   */
  public TimeFormat(String pattern)
  {
    super(pattern);
  } 
  
  /**
   * Constructs a TimeFormat for formatting and parsing time
   * measurements according to the default locale for display using a
   * custom format pattern.
   * 
   * @param pattern The pattern for this DecimalFormat.
   * @param precision To what precision the time should be shown.
   */
  public TimeFormat(String pattern, int precision)
  {
    super(pattern);
    _precision = precision;
  }

  
  /**
   * Formats a value time interval value, based on the pattern for the
   * format, and writes the result to the given buffer.  The value
   * given is assumed to be a time measurement in nanoseconds.
   * Nanosecond precision is generally not supported so the specified
   * value is first converted to millisecond precision, and the
   * computed ms time is the input obtained to apply the format.  The
   * actual time unit displayed is determined on a scale of
   * milliseconds, seconds, minutes, hours, and days based upon the
   * magnitude of the value (e.g., 2.3 ms, 47.6 h, 0.4 d, etc.).
   * 
   * @param value         Time measurements in nanoseconds to be
   *                      formatted.
   * @param buffer        The buffer to which the formatted time
   *                      measurements are appended.
   * @param position      On input: on align field, if specified.
   *                      On output: the position of the first
   *                      fractional digit, if appropriate.
   * @return A StringBuffer to which the formatted time have been
   *         appended.
   */
  @Override
  public StringBuffer format(long value, 
                             StringBuffer buffer, 
                             FieldPosition position)
  {
    // Integer division truncates toward zero, so the sub-millisecond part is lost, e.g. 2300000 ns
    // becomes 2 ms.
    long ms_value = value / 1000000L;
    // The unit is chosen by absolute size, so negative values get the same unit as their positive
    // counterparts: under 1000 ms, under 60000 s, under 3600000 m, under 86400000 h, otherwise d.
    if (Math.abs(ms_value) < 1000L) {
      if (Math.abs(ms_value) >= _S_D_TEN) {
        ms_value = UMath.capPrecision(ms_value, _precision);
      } else {
        // Values under 10 in the chosen unit show at least one fraction digit, e.g. 1500 ms gives
        // "1.5 s". This setting stays on the instance for every later call.
        setMinimumFractionDigits(1);      
      }
      super.format(ms_value, buffer, position);
      buffer.append(" ms");
    } else if (Math.abs(ms_value) < 60000L) {
      double sec_value = (double)ms_value / 1000.0d;
      if (Math.abs(sec_value) >= _S_D_TEN) {
        // The cast drops the fraction before capping, e.g. 45.7 s becomes 45.
        sec_value = UMath.capPrecision((long)sec_value, _precision);
      } else {
        setMinimumFractionDigits(1);      
      }
      super.format(sec_value, buffer, position);
      buffer.append(" s");
    } else if (Math.abs(ms_value) < 3600000L) {
      double min_value = (double)ms_value / 60000.0d;
      if (Math.abs(min_value) >= _S_D_TEN) {
        min_value = UMath.capPrecision((long)min_value, _precision);
      } else {
        setMinimumFractionDigits(1);      
      }
      super.format(min_value, buffer, position);
      buffer.append(" m");
    } else if (Math.abs(ms_value) < 86400000d) {  // Double value here is correct
      double hr_value = (double)ms_value / 3600000.0d;
      if (Math.abs(hr_value) >= _S_D_TEN) {
        hr_value = UMath.capPrecision((long)hr_value, _precision);
      } else {
        setMinimumFractionDigits(1);      
      }
      super.format(hr_value, buffer, position);        
      buffer.append(" h");
    } else {
      double day_value = (double)ms_value / 86400000.0d;
      if (Math.abs(day_value) >= _S_D_TEN) {
        day_value = UMath.capPrecision((long)day_value, _precision);
      } else {
        setMinimumFractionDigits(1);      
      }
      super.format(day_value, buffer, position);        
      buffer.append(" d");
    }
    
    return buffer;    
  } //format(...)  

  /**
   * Convenience to format a supplied time, ms, with this class.
   * 
   * @param time time to format in ms
   * @return String that contains format output.
   */
  public static String timeFormat(long time)
  {
    // A new instance is created per call because format changes its own fraction-digit setting and
    // DecimalFormat is not thread-safe. Milliseconds are scaled to nanoseconds here because format
    // divides them back.
    final TimeFormat tf = new TimeFormat("##0.#",2);
    final FieldPosition fp = new FieldPosition(0);
    StringBuffer time_result = new StringBuffer();
    return tf.format(time*1000000L,time_result, fp).toString();
  }
  
  /**
  * Appends a formatted time to the specified buffer.
  * 
  * @param lTime            time in milliseconds.
  * @param sb               output buffer to append time.
  * @param bShowZeroMinutes show minutes even if is equal to 0.
  * @param maxSecondsPrecision maximum decimal precision for seconds.
  */
  
  public static void appendTime(long lTime, final StringBuilder sb, boolean bShowZeroMinutes, int maxSecondsPrecision)
  {
    // Example: 125300 ms gives 2 minutes and a remainder of 5300, i.e. 5.3 s. Because minutes are
    // non-zero, no fraction digits are allowed, and the result is "2m5s".
    long lMinutes = lTime / 60000L; //int divide
    long lSecondsMillis = lTime - (lMinutes * 60000L); //remainder
    
    float fSeconds = (float) lSecondsMillis / 1000.0f;
    // Seconds that would round to 60 are clamped to 59, so the output never shows 60 seconds next
    // to a minute count.
    if (Math.round(fSeconds) >= 60){
      fSeconds = 59f;//show 59.49s instead of 60s.
    } 
    
    if (bShowZeroMinutes || lMinutes > 0) {
      sb.append(lMinutes).append('m');
    }
    
                                        //show seconds precision as 9.52 
    int secondsPrecision = lMinutes>0 ? 0 : maxSecondsPrecision;//or as 9.5 
    
    // Created per call with the default locale, so the decimal separator follows that locale, e.g.
    // a comma in some locales.
    NumberFormat format = NumberFormat.getNumberInstance();
    format.setMinimumFractionDigits(0);
    format.setMaximumFractionDigits(secondsPrecision);
    sb.append(format.format(fSeconds)).append('s');
  }
  
  /**
   * To avoid potential deserialization insecurity, object of this class will not be serialized.
   *
   * @param in Stream used for reading this object
   * @throws IOException always thrown to avoid deserialization of this object
   */
  private void readObject( ObjectInputStream in ) throws IOException
  {   
    throw new NotSerializableException(this.getClass().getName());
  }
}
