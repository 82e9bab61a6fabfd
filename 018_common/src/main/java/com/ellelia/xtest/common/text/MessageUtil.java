package com.ellelia.xtest.common.text;

import com.ellelia.xtest.common.ULocale;

/**
 * Provides general purpose convenience methods for producing text
 * messages.  A thread-safe, stateless, utility class.  It is
 * strongly recommended that these methods be used rather than
 * including their functionality directly in code to promote
 * consistency between a variety of text messages (e.g., log
 * messages, UI messages, etc.).
 */
public final class MessageUtil
{

  private MessageUtil()
  {
  }

  //----------------------------------------------------------------//
  //   Public Static Interface

  /**
  * Returns a simple String description of the given Object.  For
  * primitive-valued, Number or CharSequence objects, the String value is used.
  * Otherwise <code>ToString.objectToString()</code> is used.
  * 
  * @param obj   The Object to be described, must not be <code>null</code>.
  * @return String  A String representation of the Object.
  */
  public static String describeObject(Object obj)
  { 
    final Class cl = obj.getClass();
    final String cn = cl.getName();
    // Class objects are matched by runtime class name and reported with their loader; bootstrap
    // classes have a null loader, which prints as "null".
    if ("java.lang.Class".equals(cn)) { // Class
      final Class cl_obj = (Class)obj;
      final String ccn = cl_obj.getName();
      return cn + ": class name = " + ccn + ", loaded by " + cl_obj.getClassLoader();      
    } else if (cl.isPrimitive() || obj instanceof Number || obj instanceof CharSequence) {
      // Boxed numbers and CharSequence values print as the runtime class name followed by the
      // value, e.g. "java.lang.Integer: 5".
      return cn + ": " + obj;
    } else {
      return ToString.objectToString(obj);
    }
  } //describeObject(Object)

  
  /**
  * Provides an abbreviated display of the size in bytes specified.  
  * This can't be used to computed the total size of items added
  * because of the low precision. 
  * 
  * @param size   The size in bytes.
  * @return A short description of the size.
  */
  public static String toSizeDisplayShort(long size)
  {
    // Zero prints as "0K", not "0b". Thresholds are decimal (1000, not 1024), and negative sizes
    // fall into the bytes branch.
    if (size == 0L) {
      return "0K"; 
    } else if (size < 1000L) {
      return Long.toString(size) + 'b';
    } else if (size < 1000000L) {
      // Math.round rounds half up, e.g. 1500 gives "2K" and 1499 gives "1K"; 999500 rounds to
      // "1000K" because the unit is picked before rounding.
      return String.valueOf(Math.round(0.001d * size)) + 'K';
    } else if (size < 1000000000L) {
      return String.valueOf(Math.round(0.000001d * size)) + 'M';
    } else {
      return String.valueOf(Math.round(0.000000001d * size)) + 'G';
    }
  } //toSizeDisplayShort

  
  /**
  * Provides an longer display of the size in bytes specified.  
  * This can't be used to computed the total size of items added
  * because of the low precision. 
  * 
  * @param size   The size in bytes.
  * @return A short description of the size.
  */
  public static String toSizeDisplay(long size)
  {
    // Same decimal thresholds and rounding as the short form, e.g. 2500 gives "3 kilobytes" and
    // 1000 gives "1 kilobyte".
    if (size == 0L) {
      return "0 bytes";
    } else if (size < 1000L) {
      return quantityString(size, "byte");
    } else if (size < 1000000L) {
      return quantityString(Math.round(0.001d * size), "kilobyte");
    } else if (size < 1000000000L) {
      return quantityString(Math.round(0.000001d * size), "megabyte");
    } else {
      return quantityString(Math.round(0.000000001d * size), "gigabyte");
    }
  } //toSizeDisplay

  
  /**
  * Provides an abbreviated display for an elapsed time in milliseconds.  
  * Both the hours and minutes are included if the hours are non-zero.
  * Fractional seconds are not included or rounded.
  * 
  * @param ms   The elapsed time in milliseconds.
  * @return A short description of the elapsed time.
  */
  public static String toElapsedTimeDisplayShort(long ms)
  {
    // Fractional seconds are truncated by integer division. Examples: 3725000 gives "1:02:05",
    // 59999 gives "0:59" and 500 gives "0:00".
    StringBuffer sb = new StringBuffer();

    long secs = ms / 1000;
    final long hours = secs / 3600;    
    if (hours > 0) {
      sb.append(hours);
      sb.append(':');
      secs -= hours * 3600;
    }
    final long mins = secs / 60;
    // include leading zero for minutes if hours are non-zero and mins < 10
    if (hours > 0 && mins < 10) {
      sb.append('0');
    }
    sb.append(mins);
    sb.append(':');
    secs -= mins * 60;
    // always include leading zero if seconds < 10
    if (secs < 10) {
      sb.append('0');
    }
    sb.append(secs);   

    return sb.toString();
  } //toElapsedTimeDisplayShort

  
  /**
  * Provides an longer descriptive display for an elapsed time in milliseconds.
  * 
  * @param ms   The elapsed time in milliseconds.
  * @return A short description of the elapsed time.
  */
  public static String toElapsedTimeDisplay(long ms)
  {
    // Only the two largest units are shown; once a unit is written, the next smaller one follows
    // even when zero. Examples: 3600000 gives "1 hour, 0 minutes", 1500 gives "1 second, 500
    // milliseconds" and 90061001 gives "1 day, 1 hour".
    if (ms == 0L) {
      return "0 milliseconds";
    }
    long secs = ms / 1000;
    // From here ms holds only the sub-second remainder, 0 to 999 for non-negative input, so the
    // cast to int below cannot overflow.
    ms -= secs * 1000;
    final long days = secs / 86400;    
    secs -= days * 86400;
    final long hours = secs / 3600;
    secs -= hours * 3600;
    final long mins = secs / 60;
    secs -= mins * 60;

    StringBuffer sb = new StringBuffer();
    if (days > 0) {
      appendQuantity(sb, days, "day");
    }    
    // A non-empty buffer here means days were written, so hours follow even when zero.
    if (hours > 0 || sb.length() > 0) {
      appendQuantity(sb, hours, "hour");
    }
    if (days == 0 && (mins > 0 || sb.length() > 0)) {
      appendQuantity(sb, mins, "minute");
    }
    if (days + hours == 0 && (secs > 0 || sb.length() > 0)) {
      appendQuantity(sb, secs, "second");
    }
    if (days + hours + mins == 0 && (ms > 0 || sb.length() > 0)) {
      appendQuantity(sb, (int)ms, "millisecond");
    }
    
    return sb.toString();
  } //toElapsedTimeDisplay
  
  
  /**
   * Separator ", " is added only after the first quantity. Any quantity other than 1, including 0,
   * gets a plural "s".
   */
  private static void appendQuantity(StringBuffer sb, long quantity, String unit)
  {
    if (sb.length() > 0) {
      sb.append(", ");
    }
    sb.append(quantity);
    sb.append(' ');
    sb.append(unit);
    if (quantity != 1) {
      sb.append('s');
    }
  } //appendQuantity
  
  
  private static String quantityString(long quantity, String unit)
  {
    StringBuffer sb = new StringBuffer();
    appendQuantity(sb, quantity, unit);
    return sb.toString();
  } //quantityString
  
  
  /**
  * Returns the provided String with <code>Java</code> string
  * escape codes inserted for characters which cannot be properly displayed in
  * diagnostic or GUI messages.  The String is only modified if
  * necessary.  <code>String.length()</code> should not be used with
  * modified String to get original String length.
  * 
  * @param s      A string for which some characters are not
  *               represented properly on diagnostic and/or GUIs.
  * @return A string where those characters are replaced by their
  *         Java escape code equivalents.
  */
  
  public static String escapeForDisplay(String s)
  {
    // s must not be null. str_length grows with every insertion so the loop reaches the shifted
    // tail, and index always skips past inserted escape text so it is never escaped again.
    // Example: "a" TAB "b" becomes "a\tb".
    StringBuffer sb = new StringBuffer(s);
    final int orig_str_length = sb.length(); 
    int str_length = sb.length();
    
    int index = 0;
    while (index < str_length)
    {
      final char next_char = sb.charAt(index);
      if (next_char == '\n' || 
          next_char == '\r' ||
          next_char == '\t' || 
          next_char == '\b' ||
          next_char == '\f')
      { 
        // adjust to use escape char to represent control character
        sb = sb.insert(index++, '\\');
        // After the backslash insert, index points at the original control character, which is
        // overwritten in place, so the net growth is one character.
        if (sb.charAt(index) == '\n') {
          sb.setCharAt(index, 'n');   // <newline>
        } else if (sb.charAt(index) == '\r') {
          sb.setCharAt(index, 'r');   // <return>
        } else if (sb.charAt(index) == '\t') {
          sb.setCharAt(index, 't');   // <horizontal tab>
        } else if (sb.charAt(index) == '\b') {
          sb.setCharAt(index, 'b');   // <backspace>
        } else if (sb.charAt(index) == '\f') {
          sb.setCharAt(index, 'f');   // <form feed>
        }        
        index++;
        str_length++;  // length change for one char
      } else if (Character.isISOControl(next_char) || 
                 next_char == '\u00A5') // Yen Sign char
      { 
        // adjust control character to represent octal representation
        sb = sb.insert(index++, '\\');
        // Replacing one character with three octal digits adds two, plus one for the backslash,
        // giving 3. The named escapes above must be tested first because they are ISO control
        // characters too.
        sb.replace(index, index + 1, CharUtil.charToThreeDigitOctal(next_char));
        index += 3;
        str_length += 3;  // length change for three chars
      } else if (next_char > 0xFF && !ULocale.isJapanese())
      {
        // char requires more than one byte,
        // adjust to represent hex representation
        sb.insert(index++, '\\');
        sb.insert(index++, 'u');
        // Two inserted characters plus one character replaced by four hex digits add 5. When
        // ULocale.isJapanese() is true, such characters are left unchanged.
        sb.replace(index, index + 1, CharUtil.charToFourDigitHex(next_char));
        index += 4;
        str_length += 5;  // length change for five chars
      } else {
        index++; // no change to string
      }
    } //while loop
    
    // optimize if string was not modified
    if (orig_str_length == str_length) {
      // Every escape lengthens the buffer, so an unchanged length means nothing was escaped and
      // the original instance is returned.
      return s;
    } else {
      return sb.toString();
    }  
  } //escapeForDisplay  

} //MessageUtil
