package com.ellelia.xtest.common.text;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.math.NumberUtil;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * String utility class.
 */
public final class StringUtil {
  private static final String START_SYMBOL = "_s_";
  private static final String END_SYMBOL = "_e_";

  private static final String SEPARATOR = ", ";         //$NON-NLS-1$
  private static final String EQUALITY_SIGN = "=";      //$NON-NLS-1$

  private static final float HUNDRED = 100.0f;
  private static final String ENDING_DOTS = "(...)";

  private StringUtil() {}

  /**
   * Replaces tabs with eight spaces.
   * 
   * @param s source string
   * @return string with tabs replaced by eight spaces.
   */
  public static String replaceTabWith8Spaces(String s) {
    return replace(s, "\t", "        ");
  }

  /**
   * Removes all occurrences of a carrige return char.
   * 
   * @param s source source string
   * @return string with all occurrences of carrige return removed
   */
  public static String removeCarriageReturnChar(String s) {
    List<Character> charsToRemove = new ArrayList<Character>(2);
    charsToRemove.add(new Character('\r'));
    return removeChars(s, charsToRemove);
  }

  /**
   * Removes all occurrences of a carrige return char or line breaks.
   * 
   * @param s source string
   * @return string with all occurrences of carrige return or line breaks removed
   */
  public static String removeLineSeparatorChar(String s) {
    List<Character> charsToRemove = new ArrayList<Character>(2);
    charsToRemove.add(new Character('\r'));
    charsToRemove.add(new Character('\n'));
    return removeChars(s, charsToRemove);
  }

  /**
   * Removes all occurrences of a character specified in the
   * character list.
   * 
   * @param s string
   * @param charsToRemove list of characters to be removed
   * @return string with all occurrences of the characters specified in
   * the list charsToRemove removed
   */
  public static String removeChars(String s, List<Character> charsToRemove) {
    final char[] chars = s.toCharArray();
    final int num_chars = chars.length;
    int to_i = 0;
    for (int i = 0; i < num_chars; i++) {
      // The kept chars are compacted into the front of the same array, so to_i never moves ahead
      // of i.
      if (!charsToRemove.contains(new Character(chars[i]))) {
        chars[to_i++] = chars[i];
      }
    }
    return new String(chars, 0, to_i);
  }

  /**
   * Removes all occurrences of a carrige return char and a File header comment.
   * 
   * @param s source string
   * @return string with all occurrences of carrige return and file header removed
   */
  public static String removeCarriageReturnCharAndFileHeader(String s) {
    // CRs are removed before skipComments runs, so the returned index refers to the cleaned
    // string.
    s = StringUtil.removeCarriageReturnChar(s);
    int index = UString.skipComments(s, 0);
    if (index == 0) {
      return s;
    }
    char[] chars = s.toCharArray();
    return new String(chars, index, chars.length - index);
  }

  public static String replace(String text, String s1, String s2) {
    if (text == null) {
      throw new IllegalArgumentException("text argument is null");
    }
    if (s1 == null) {
      throw new IllegalArgumentException("s1 argument is null");
    }
    if (s1.length() == 0) {
      throw new IllegalArgumentException("s1 length must not be zero");
    }
    if (s2 == null) {
      throw new IllegalArgumentException("s2 argument is null");
    }
    int start = text.indexOf(s1);
    if (start == -1) {
      return text;
    }
    StringBuilder textB = new StringBuilder(text);
    while (start >= 0) {
      // The search resumes after the text that s2 just inserted, so it is never scanned again.
      textB.replace(start, start + s1.length(), s2);
      start = textB.indexOf(s1, start + s2.length());
    }
    return textB.toString();
  }

  public static StringBuffer replace(StringBuffer text, String s1, String s2) {
    if (text == null) {
      throw new IllegalArgumentException("text argument is null");
    }
    if (s1 == null) {
      throw new IllegalArgumentException("s1 argument is null");
    }
    if (s2 == null) {
      throw new IllegalArgumentException("s2 argument is null");
    }
    // Returns early when s1 is empty or equals s2. An empty s1 is not rejected with an exception
    // here, unlike the String overload.
    if (s1.length() == 0 || s1.equals(s2)) {
      return text;
    }

    int start = text.indexOf(s1);
    if (start == -1) {
      return text;
    }
    while (start >= 0) {
      // The buffer passed in is changed in place, and the same instance is returned.
      text.replace(start, start + s1.length(), s2);
      start = text.indexOf(s1, start + s2.length());
    }

    return text;
  }

  /**
   * Returns true if the string s2 is a substring of the s1 (both trimmed).
   * 
   * @param s1 bigger string
   * @param s2 smaller string
   * @param matchCase attribute to make comparation case sensitive or case insensitive
   */
  public static boolean isSubString(String s1, String s2, boolean matchCase) {
    if (s1 == null) {
      throw new IllegalArgumentException("s1 is null");
    } else if (s2 == null) {
      throw new IllegalArgumentException("s2 is null");
    }
    s1 = s1.trim();
    s2 = s2.trim();
    if (matchCase) {
      if (s1.indexOf(s2) != -1) {
        return true;
      } else {
        return false;
      }
    } else {
      s1 = s1.toLowerCase();
      s2 = s2.toLowerCase();
      if (s1.indexOf(s2) != -1) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Returns the percentage of num in total with one digit after decimal dot.
   * 
   * @param num part value
   * @param total total value
   * @return percentage string
   * @deprecated
   */
  @Deprecated
  public static String percent(int num, int total) {
    float value;
    // 0 out of 0 is reported as 100 percent. A non-zero num with a zero total gives Infinity or
    // NaN, because float division does not throw.
    if (num == 0 && total == 0) {
      value = HUNDRED;
    } else {
      value = (float) num * 100f / (float) total;
    }
    String ret = makeItTenth(Float.toString(value));
    return ret;
  }

  /**
   * Adds two digits after decimal dot.
   * Given 100.111 returns 100.11
   * Given 100.0 returns 100.00
   * Given -1.11 returns -1.11
   * etc
   * If val has no point dot, it will be added.
   * 
   * @param val string value
   * @return the given string value with two digits
   * after decimal dot.
   */
  public static String makeItHundredth(String val) {
    if (val == null) {
      throw new IllegalArgumentException("val is null");
    }
    int pointPosition = val.indexOf(".");
    if (pointPosition == -1) {
      return val + ".00";
    }
    // afterPoint includes the dot itself, so a length of 3 means exactly two digits. Longer
    // fractions are cut off, not rounded: "1.999" becomes "1.99".
    String afterPoint = val.substring(pointPosition);
    int afterPointLength = afterPoint.length();
    if (afterPointLength == 1) {
      return val + "00";
    } else if (afterPointLength == 2) {
      return val + '0';
    } else if (afterPointLength == 3) {
      return val;
    } else {
      return val.substring(0, pointPosition + 3);
    }
  }

  /**
   * Adds one digit after decimal dot.
   * Given 100.11111 returns 100.1
   * Given 100 returns 100.0
   * Given 100.11 returns 100.1
   * Given 100.00 returns 100.0
   * Given -1.11 returns -1.1
   * etc
   * If val has no point dot, it will be added.
   * 
   * @param val string value
   * @return the given string value with one digits
   * after decimal dot.
   */
  public static String makeItTenth(String val) {
    if (val == null) {
      throw new IllegalArgumentException("val is null");
    }
    int pointPosition = val.indexOf(".");
    if (pointPosition == -1) {
      return val + ".0";
    }
    String afterPoint = val.substring(pointPosition);
    int afterPointLength = afterPoint.length();
    if (afterPointLength == 1) {
      return val + '0';
    } else if (afterPointLength == 2) {
      return val;
    } else {
      // Truncates and never rounds: "2.96" becomes "2.9". Exponent notation such as "1.0E-5" is
      // first written out in plain form.
      if (val.indexOf('E') > pointPosition) {
        try {
          return makeItTenth(new BigDecimal(val).toPlainString());
        } catch (NumberFormatException e) {
          // not a number; truncated as it is below
        }
      }
      return val.substring(0, pointPosition + 2);
    }
  }

  /**
   * Formats the given value with one digit after decimal dot.
   * 
   * @param val float value
   * @return the given value with one digit after decimal dot.
   */
  public static String makeItTenth(float val) {
    return makeItTenth(Float.toString(val));
  }

  /**
   * @deprecated use <code>UString.toLines(String)</code> instead.
   * @param text source string
   * @return array of lines
   */
  @Deprecated
  public static String[] toLines(String text) {
    return UString.toLines(text);
  }

  /**
   * Expands $(name) macros using system properties.
   */
  public static String expandMacros(String bs) {
    return expandMacros(bs, System.getProperties());
  }

  /**
   * Expands $(name) macros using the given properties; unknown names are replaced with empty string.
   */
  @Deprecated
  public static String expandMacros(String bs, Properties props) {
    final int max_loops = 100;
    for (int loop_count = 0; loop_count < max_loops; loop_count++) {
      // Each pass expands only the leftmost macro and then rescans from the start, so a
      // replacement that itself contains "$(" is expanded too. The 100-pass cap stops values that
      // reference themselves from looping forever.
      int begin = bs.indexOf("$(");
      if (begin == -1) {
        return bs;
      }
      // An opening "$(" with no ')' after it ends expansion and returns the text with that part
      // and everything after it left unexpanded.
      final int end = bs.indexOf(')', begin);
      if (end == -1) {
        return bs;
      }
      final String pre_match = bs.substring(0, begin);
      final String post_match = bs.substring(end + 1);
      final String match = bs.substring(begin + 2, end);
      final String replacement = props.getProperty(match, "");  //$NON-NLS-1$
      bs = pre_match + replacement + post_match;
    }
    return bs;
  }

  /**
   * Joins the given strings with the given separator. On null inputs, returns
   * empty string. A spearator of null is the same as using the empty string as
   * a separator.
   * 
   */
  public static String join(String separator, String[] pieces) {
    if (pieces == null || pieces.length == 0) {
      return "";
    } else {
      if (separator == null) {
        separator = "";
      }
      StringBuilder b = new StringBuilder();
      b.append(pieces[0]);
      for (int i = 1; i < pieces.length; i++) {
        b.append(separator);
        b.append(pieces[i]);
      }
      return b.toString();
    }
  }

  /**
   * Joins the given statements with the given separator. On null inputs, returns
   * empty string. A separator of null is the same as using the empty string as
   * a separator.
   * 
   */
  public static String join(Collection<String> pieces, String separator) {
    if (pieces == null || pieces.isEmpty()) {
      return "";
    } else {
      return join(separator, pieces.toArray(new String[pieces.size()]));
    }
  }

  /**
   * Joins the given objects using their <code>toString<code> representation.
   * 
   */
  public static String joinObjects(Collection<?> pieces, String separator) {
    Collection<String> strings = null;
    if (pieces != null) {
      strings = new ArrayList<String>(pieces.size());
      for (Iterator<?> itr = pieces.iterator(); itr.hasNext();) {
        strings.add(String.valueOf(itr.next()));
      }
    }
    return join(strings, separator);
  }

  /**
   * Shortens the given <code>subject</code> to the given <code>max_length</code> and appends dots (...)
   * if shortening is applied.
   * @return Shortened string or null if 
   * <ul>
   * <li>subject is null</li> 
   * <li>truncation is not possible</li>
   * </ul>
   */
  public static String ellipsis(String subject, int max_length) {
    if (subject == null) {
      return null;
    } else {
      final String dots = "...";
      final int dl = dots.length();
      if (subject.length() > max_length) {
        if (max_length < dl) {
          return null;
        } else {
          // The result is exactly max_length long with "..." counted in it. A max_length under 3
          // cannot fit the dots and returns null rather than a shorter string.
          return subject.substring(0, max_length - dl) + dots;
        }
      } else {
        return subject;
      }
    }
  }

  /**
   * Utility method: used because Collection.toArray(new String[collection.size()]) is a PITA. 
   * @deprecated
   */
  @Deprecated
  public static String[] toStringArray(Collection collection) {
    return (String[]) collection.toArray(new String[collection.size()]);
  }

  /**
   * Removes first and last letter from String if they have value '"'.
   * 
   * @param str source string
   */
  public static String removeQuotationMarks(String str) {
    if (str == null) {
      return null;
    }
    final int length = str.length();
    final char quote_mark = '"';
    if (length >= 2 && str.charAt(0) == quote_mark && str.charAt(length - 1) == quote_mark) {
      return str.substring(1, length - 1);
    } else {
      return str;
    }
  }

  /**
   * Removes the given suffix, if present.
   * 
   * @param str source string with suffix
   * @param suffix suffix that should be removed
   */
  public static String removeSuffix(String str, String suffix) {
    if (isSuffix(str, suffix)) {
      return str.substring(0, str.length() - suffix.length());
    }
    return str;
  }

  /**
   * Checks if the given suffix is a valid suffix of str.
   * 
   * @param str source string
   * @param suffix suffix that should be checked
   * @return true if suffix is a valid suffix, otherwise false
   */
  public static boolean isSuffix(String str, String suffix) {
    // lastIndexOf is needed because a plain indexOf could find an earlier match. An empty suffix
    // always matches.
    if (str != null && suffix != null && str.length() >= suffix.length()) {
      int last_idx = str.lastIndexOf(suffix);
      if (-1 != last_idx && last_idx == str.length() - suffix.length()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if the given prefix is a valid prefix of str.
   * 
   * @param str source string
   * @param prefix prefix that should be checked
   * @return true if prefix is a valid prefix, otherwise false
   */
  public static boolean isPrefix(String str, String prefix) {
    if (str != null && prefix != null && str.length() >= prefix.length()) {
      return str.startsWith(prefix);
    }
    return false;
  }

  /**
   * Removes the given prefix, if present.
   * 
   * @param str source string with prefix
   * @param prefix prefix to remove
   * @return string with removed prefix
   */
  public static String removePrefix(String str, String prefix) {
    if (isPrefix(str, prefix)) {
      return str.substring(prefix.length());
    }
    return str;
  }

  /**
   * Removes all trailing digits.
   * 
   * @param str source string
   * @return string with removed all trailing digits
   */
  public static String removeTrailingDigits(String str) {
    if (str == null) {
      return null;
    }

    int trailing_digit_idx = -1;
    // Scans from the end and stops at the first non-digit. An all-digit string returns "".
    for (int i = str.length() - 1; i > -1; i--) {
      if (Character.isDigit(str.charAt(i))) {
        trailing_digit_idx = i;
      } else {
        break;
      }
    }
    String ret = str;
    if (trailing_digit_idx > -1) {
      ret = ret.substring(0, trailing_digit_idx);
    }
    return ret;
  }

  /** 
   * Returns a copy of the specified string in which the character at the
   * specified index is converted to lower case.
   *
   * @param   str   source string
   * @param   idx   index of the character to convert
   * @return  the converted string, or null if str is null or idx is out of range.
   */
  public static String toLowerCase(String str, int idx) {
    if ((str != null) && ((-1) < idx) && (idx < str.length())) {

      char c = str.charAt(idx);
      if (Character.isUpperCase(c)) {
        c = Character.toLowerCase(c);
      }

      String sHeader = "";                                   //$NON-NLS-1$
      if (idx != 0) {
        sHeader = str.substring(0, idx);
      }

      String sFooter = "";                                   //$NON-NLS-1$
      if ((idx + 1) < str.length()) {
        sFooter = str.substring(idx + 1);
      }

      return sHeader + c + sFooter;

    } else {
      return null;
    }
  }

  /**
   * Removes the given prefix and suffix, if present.
   * 
   * @param str source string
   * @param prefix prefix to remove
   * @param suffix suffix to remove
   * @return string with removed given prefix and suffix
   */
  public static String removePrefixAndSuffix(String str, String prefix, String suffix) {
    if (str == null) {
      return str;
    }
    return removeSuffix(removePrefix(str, prefix), suffix);
  }

  /**
   * @return whether the string is not <code>null</code> and holds more than white space
   */
  public static boolean hasContent(String s) {
    return (s != null) && (s.trim().length() > 0);
  }

  /**
   * Returns if strings in array have null string.
   * 
   * @param strings array of strings
   * @return true if strings have null string, otherwise false
   */
  public static boolean hasNullString(String[] strings) {
    if (strings == null) {
      return false;
    }
    for (String element : strings) {
      if (element == null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a duplicate string from the given strings.
   * 
   * @param strings source string array
   * @return a duplicate string from the given strings, or null if there is none
   */
  public static String getDuplicateString(String[] strings) {
    if ((strings == null) || (strings.length == 0)) {
      return null;
    }
    String result = null;
    // The loop keeps going after a hit and the break only leaves the inner loop, so the value
    // returned is the duplicate found at the highest i, not the first one.
    for (int i = 0; i < strings.length - 1; i++) {
      for (int j = i + 1; j < strings.length; j++) {
        if (strings[i] != null && strings[i].equals(strings[j])) {
          result = strings[i];
          break;
        }
      }
    }
    return result;
  }

  public static String getQuotation(String s, int offset) {
    if (s == null) {
      return null;
    }

    final int firstQuotePos = UString.indexOf(s, '\'', '\"', offset);
    if (firstQuotePos < 0) {
      return null;
    }

    // The closing quote must be the same kind as the one that opened it.
    final int secondQuotePos = UString.indexOf(s, s.charAt(firstQuotePos), firstQuotePos + 1, true, false);
    if (secondQuotePos < 0) {
      return null;
    }

    return UString.unquote(s.substring(firstQuotePos, secondQuotePos + 1));
  }

  public static String dequote(String sString) {
    String sResult = sString;

    if (sResult != null) {
      int length = sResult.length();
      if (length >= 2) {
        length--;

        if ((sResult.charAt(0) == '\"') && (sResult.charAt(length) == '\"')) {
          // A string that is exactly two quotes, "\"\"", becomes the empty string.
          sResult = ((length > 1) ? sResult.substring(1, length) : ""); //$NON-NLS-1$
        }
      }
    }

    return sResult;
  }

  public static StringBuffer appendInt(StringBuffer sbBuffer, int num) {
    if (sbBuffer == null) {
      return sbBuffer;
    }

    return insertInt(sbBuffer, num, sbBuffer.length());
  }

  public static StringBuffer insertInt(StringBuffer sbBuffer, int num, int idxArg) {
    if (sbBuffer != null) {

      int idx = idxArg;

      // An index past the end is clamped to append. A negative index is not clamped, and
      // StringBuffer.insert throws for it.
      if (idx > sbBuffer.length()) {
        idx = sbBuffer.length();
      }

      // Integer.MIN_VALUE stays negative after negation, so num % 10 yields a negative digit and a
      // wrong char.
      if (num < 0) {
        sbBuffer.insert(idx++, '-');
        num = -num;
      }

      do {
        // Each digit is inserted at the same idx, so digits produced from lowest to highest end up
        // in the correct order. The do-while writes "0" for zero.
        sbBuffer.insert(idx, (char) ('0' + (num % 10)));
        num /= 10;
      } while (num != 0);
    }

    return sbBuffer;
  }

  /** 
   * Appends specified quantity of specified character to StringBuffer
   */
  public static void appendChars(StringBuffer sbBuffer, char charToAppend, int count) {
    sbBuffer.append(multiplyChars(charToAppend, count));
  }

  /** 
   * Returns specified quantity of specified character as char[]
   */
  public static char[] multiplyChars(char charToAppend, int count) {
    char[] aChars = new char[count];
    Arrays.fill(aChars, charToAppend);
    return aChars;
  }

  /** 
   * Returns index of the last occurence of specified character in specified interval
   */
  public static int strrchr(char[] aChars, int from, int to, char ch) {

    if (aChars == null) {
      return -1;

    } else if (from < 0 || to <= from) {
      return -1;

    } else if (to > aChars.length) {
      return -1;

    } else {

      for (int i = to - 1; i >= from; i--) {
        if (aChars[i] == ch) {
          return i;
        }
      }

      return -1;
    }
  }

  /** 
   * Returns n-length beginning char subsequence difference between two specified strings
   */
  public static int strncmp(char[] aChars1, int from1, char[] aChars2, int from2, int n) throws IllegalArgumentException {

    if (aChars1 == null || aChars2 == null) {
      throw new IllegalArgumentException("StringUtil.strncmp(): null buffer(s)");
    }

    if (n <= 0) {
      throw new IllegalArgumentException("StringUtil.strncmp(): invalid range: " + n);
    }

    if (from1 < 0 || from1 >= aChars1.length) {
      throw new IllegalArgumentException("StringUtil.strncmp(): invalid start index: " + from1 + " (1)");
    }

    if (from2 < 0 || from2 >= aChars2.length) {
      throw new IllegalArgumentException("StringUtil.strncmp(): invalid start index: " + from2 + " (2)");
    }

    if (aChars1.length - from1 < n || aChars2.length - from2 < n) {
      throw new IllegalArgumentException("StringUtil.strncmp(): buffer(s) too short for range");
    }

    int result = 0;

    for (int i = 0; i < n; i++) {
      if (aChars1[i + from1] != aChars2[i + from2]) {
        result = aChars1[i + from1] - aChars2[i + from2];
        break;
      }
    }

    return result;
  }

  /** 
   * Returns index of the first occurence of specified character in specified interval
   */
  public static int strchr(char[] aCharBuffer, int from, int to, char ch) {
    if (aCharBuffer == null) {
      return -1;
    } else if (from < 0 || to <= from) {
      return -1;
    } else if (to > aCharBuffer.length) {
      return -1;
    } else {
      for (int i = from; i < to; i++) {
        if (aCharBuffer[i] == ch) {
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * Deletes all charcters from string.
   * 
   * @param sString source string
   * @param sChars chars to delete
   */
  public static String delChars(String sString, String sChars) {
    // Blank input, whitespace only, returns null rather than the input. A sChars made only of
    // whitespace is treated as empty, so whitespace can never be deleted.
    if ((sString == null) || (sString.trim().length() <= 0)) {
      return null;
    }
    if ((sChars == null) || (sChars.trim().length() <= 0)) {
      return sString;
    }

    StringBuilder sb = new StringBuilder(sString.length());

    int length = sString.length();
    for (int i = 0; i < length; i++) {
      char character = sString.charAt(i);
      if (sChars.indexOf(character) < 0) {
        sb.append(character);
      }
    }

    return sb.toString();
  }

  /**
   * Removes all doubles from string.
   * 
   * @param sString source string
   * @param sChars chars
   */
  public static String removeDoubleChars(String sString, String sChars) {
    if ((sString == null) || (sString.trim().length() <= 0)) {
      return null;
    }
    if ((sChars == null) || (sChars.length() <= 0)) {
      return sString;
    }

    StringBuilder sb = new StringBuilder(sString.length());

    char lastCharacter = 0xFF;

    int length = sString.length();
    for (int i = 0; i < length; i++) {
      char character = sString.charAt(i);

      if (sChars.indexOf(character) == -1 || lastCharacter != character) {
        sb.append(character);
        lastCharacter = character;
      }
    }

    return sb.toString();
  }

  /**
   * Trims a path character (only the last one).
   * 
   * @param sPath path
   */
  public static String trimPathCharacter(String sPath) {
    if (sPath == null) {
      return null;
    }

    return sPath.endsWith(File.separator) ? sPath.substring(0, sPath.length() - File.separator.length()) : sPath;
  }

  /**
   * Returns full long path name of specified file.
   *
   * @param file file to get full long path name of.
   * @return The full long path name of <code>file</code>.
   */
  public static String getFullLongPathName(File file) {
    String sPathName = null;

    try {
      sPathName = file.getCanonicalPath();
    } catch (IOException e) {
      sPathName = file.getPath();
    }

    return sPathName;
  }

  /**
   * Returns full long path name.
   * @param sPathName
   * @return If sPathName is valid returns full path name otherwise returns
   * original one.
   */
  public static String getFullLongPathName(String sPathName) {
    String sRes = null;

    if ((sPathName != null) && (sPathName.length() > 0)) {
      final File file = new File(sPathName);
      try {
        sRes = file.getCanonicalPath();
      } catch (IOException e) {
        sRes = file.getPath();
      }
    }

    return (sRes == null) ? sPathName : sRes;
  }

  /**
   * Converts string array to string.
   * 
   * @param asParam source string array
   * @return converted string
   */
  public static String convertStringArrayToString(String[] asParam) {
    return convertStringArrayToString(asParam, " "); //$NON-NLS-1$
  }

  /**
   * Converts string array to string.
   * 
   * @param asParam source string array
   * @param sSeparator separator string
   * @return converted string
   */
  public static String convertStringArrayToString(String[] asParam, String sSeparator) {
    if (asParam == null || asParam.length <= 0) {
      return new String();
    }

    StringBuilder sbResult = new StringBuilder();

    for (String element : asParam) {
      if ((element != null) && (element.trim().length() > 0)) {
        // The separator is also appended after the last kept element, so the result ends with it.
        // Null and blank elements are skipped.
        sbResult.append(element).append(sSeparator);
      }
    }

    return sbResult.toString();
  }

  public static String convertObjectArrayToString(Object[] asParam) {
    if (asParam == null || asParam.length <= 0) {
      return null;
    }

    StringBuilder sbResult = new StringBuilder();

    for (Object element : asParam) {
      if ((element != null) && (element.toString() != null) && (element.toString().trim().length() > 0)) {
        sbResult.append(element.toString());
        sbResult.append(" ");
      }
    }

    return sbResult.toString();
  }

  public static String remove(String sSource, int start, int end) {
    // end is not checked. StringBuilder.delete clamps an end past the length, but start equal to
    // end removes nothing.
    if ((start < 0) || (start > sSource.length()) || (start > end)) {
      Logger.getLogger().warn("Invalid parameters.");
      return sSource;
    }

    final StringBuilder sb = new StringBuilder(sSource);
    sb.delete(start, end);
    return sb.toString();
  }

  /**
   * Replaces String sOldString to String sNewString in String sSource.
   * @param sSource source string
   * @param sOldString old String
   * @param sNewString new string
   * @return converted string
   */
  public static String replaceAll(String sSource, String sOldString, String sNewString) {
    if ((sSource == null) ||
      (sSource.trim().length() <= 0) ||
      (sOldString == null) ||
      (sOldString.length() < 1) ||
      (sNewString == null)) {
      return sSource;
    }

    if (sOldString.equals(sNewString)) {
      return sSource;
    }

    String sResult = sSource;
    int index = sResult.indexOf(sOldString);
    while (index >= 0) {
      StringBuilder sbResult = new StringBuilder(index);
      sbResult.append(sResult.substring(0, index));
      sbResult.append(sNewString);
      sbResult.append(sResult.substring(index + sOldString.length(), sResult.length()));
      sResult = sbResult.toString();
      // The search continues after the inserted text, so a replacement that contains the search
      // string is never matched again. A new string is built for each hit.
      index = sResult.indexOf(sOldString, index + sNewString.length());
    }

    return sResult;
  }

  /**
   * Replaces String sOldString to String sNewString in String sSource.
   * 
   * @param sSource source string
   * @param sOldString old String
   * @param sNewString new string
   * @param boolean bIgnoreCase ignore case
   * @return converted string
   */
  public static String replaceAll(String sSource, String sOldString, String sNewString, boolean bIgnoreCase) {
    if (!bIgnoreCase) {
      return replaceAll(sSource, sOldString, sNewString);
    }

    if ((sSource == null) ||
      (sSource.trim().length() <= 0) ||
      (sOldString == null) ||
      (sOldString.length() < 1) ||
      (sNewString == null)) {
      return sSource;
    }

    // The equality test is case-sensitive, so old and new that differ only in case still go
    // through the loop. Because the search resumes after the inserted text, the loop still ends.
    if (sOldString.equals(sNewString)) {
      return sSource;
    }

    String sResult = sSource;
    String sSearchedOldString = sOldString.toLowerCase();
    int index = sResult.toLowerCase().indexOf(sSearchedOldString);
    while (index >= 0) {
      StringBuilder sbResult = new StringBuilder();
      sbResult.append(sResult.substring(0, index));
      sbResult.append(sNewString);
      // Index arithmetic takes the lowercased copy to have the same length as sResult. Strings
      // whose length changes when lowercased can shift the positions.
      sbResult.append(sResult.substring(index + sOldString.length(), sResult.length()));
      sResult = sbResult.toString();
      // Matching is done on a freshly lowercased copy, while the slices are taken from sResult so
      // the case of the text that is kept is preserved.
      index = sResult.toLowerCase().indexOf(sSearchedOldString, index + sNewString.length());
    }

    return sResult;
  }

  /**
   * Normalizes line separators: on Windows makes every line end with CR LF,
   * on other platforms removes CR characters.
   * 
   * @param sText source string
   * @param bIsWindowsOS bIsWindowsOS attribute
   * @return converted string
   */
  public static String fixLineSeparators(String sText, boolean bIsWindowsOS) {
    if ((sText == null) || (sText.length() <= 0)) {
      return sText;
    }

    StringBuilder sbBuf = new StringBuilder(sText.length());
    char pchar = 0;
    char ch = 0;
    boolean bChanged = false;
    int length = sText.length();
    for (int i = 0; i < length; i++) {
      ch = sText.charAt(i);

      if (bIsWindowsOS) {
        // A CR that is not followed by LF gets an LF after it, so a lone CR becomes CR LF. A CR as
        // the very last char is not completed, because the loop ends first.
        if ((pchar == '\r') && (ch != '\n')) {
          sbBuf.append('\n');
          bChanged = true;
        }
        // An LF without a CR before it gets a CR first, so LF becomes CR LF, while an existing CR
        // LF is left as it is.
        if ((ch == '\n') && (pchar != '\r')) {
          sbBuf.append('\r');
          bChanged = true;
        }
      } else {
        if (ch == '\r') {
          // Do not allow CR on non Windows platforms
          bChanged = true;
          continue;
        }

      }

      sbBuf.append(ch);
      // Only chars that were kept become pchar, so on non-Windows a removed CR never affects the
      // next character.
      pchar = ch;
    }

    // Returns the original instance when nothing changed, so callers can use identity to detect
    // that nothing was altered.
    return (bChanged ? sbBuf.toString() : sText);
  }

  /**
   * Parses string lists with extended separators.
   * 
   * @param sList source string
   * @return parsed array of string
   */
  public static String[] parseStringExt(String sList) {
    // Every char in the combined string acts as a delimiter on its own, and empty tokens are
    // skipped.
    final StringTokenizer stList = new StringTokenizer(sList, IStringConstants.PATH_SEPARATOR + IStringConstants.LINE_SEPARATOR);
    final List<String> list = new ArrayList<String>();
    while (stList.hasMoreElements()) {
      list.add((String) stList.nextElement());
    }
    return list.toArray(new String[list.size()]);
  }

  /**
   * Convert array of integers to string
   */
  public static String convertIntArrayToString(int[] aArray) {
    String sSeparator = ";";
    StringBuilder sb = new StringBuilder(128);

    for (int element : aArray) {
      sb.append(String.valueOf(element));
      sb.append(sSeparator);
    }

    return sb.toString();
  }

  /**
   * Convert string to to array of integers
   */
  public static int[] convertStringToIntArray(String sString) {
    return convertStringToIntArray(sString, ";");
  }

  /**
   * Convert string to to array of integers
   */
  public static int[] convertStringToIntArray(String sString, String sSeparator) {
    StringTokenizer st = new StringTokenizer(sString, sSeparator);
    // The array is sized by token count before parsing. A token that does not parse is logged and
    // leaves a 0 at the end of the array, so the length matches the token count, not the number of
    // valid ints.
    int[] aResultArray = new int[st.countTokens()];
    int count = 0;
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      try {
        aResultArray[count] = Integer.parseInt(token);
        count++;
      } catch (NumberFormatException nfe) {
        Logger.getLogger().error(nfe);
      }
    }
    return aResultArray;
  }

  /**
   * Returns the second string parameter if the first one is null.
   * @param sSource source string
   * @param sDefault default string
   */
  public static String NullToString(String sSource, String sDefault) {
    if (sSource != null) {
      return sSource;
    } else {
      return sDefault;
    }
  }

  /**
   * For input string returns Java identifier which contains the same symbols. 
   * All symbols are correct, except wrong symbols which replaced to correct 
   * form. These wrong symbols and their order in input string are saved. 
   * @param sSource - source string
   * @return String modified Java identifier
   */
  public static String toIdentifier(String sSource) {
    if ((sSource == null) || (sSource.length() <= 0)) {
      return sSource;
    }

    final char[] acIdentifier = sSource.toCharArray();
    final StringBuilder sbIdentifier = new StringBuilder(sSource.length());
    for (char element : acIdentifier) {
      // Every char that cannot be part of an identifier is written as START_SYMBOL, its decimal
      // code and END_SYMBOL; ' ' becomes "_s_32_e_". Input that already contains those markers is
      // not escaped, so decodeIdentifier may not restore it exactly.
      if (!Character.isUnicodeIdentifierPart(element)) {
        sbIdentifier.append(START_SYMBOL);
        sbIdentifier.append((int) element);
        sbIdentifier.append(END_SYMBOL);
      } else {
        sbIdentifier.append(element);
      }
    }
    return sbIdentifier.toString();
  }

  /**
   * Remodeled Java identifier from toIdentifier() returns to initial view.  
   * @param sSourceIdentifier - source Java identifier
   * @return String decoded Java identifier
   */
  public static String decodeIdentifier(String sSourceIdentifier) {
    if ((sSourceIdentifier == null) || (sSourceIdentifier.length() <= 0)) {
      return sSourceIdentifier;
    }

    String sDecodedIdentifier = sSourceIdentifier;
    boolean bIsNext = true;
    int iStartIdx = 0;
    int iEndIdx = 0;
    while (bIsNext) {
      iStartIdx = sDecodedIdentifier.indexOf(START_SYMBOL, iStartIdx);
      // End is searched from the start position, so an end marker before the start marker is never
      // paired with it. When iStartIdx is -1 this indexOf treats the negative start as 0, and the
      // loop still ends because the start check fails.
      iEndIdx = sDecodedIdentifier.indexOf(END_SYMBOL, iStartIdx);

      if ((iStartIdx < 0) || (iEndIdx < 0)) {
        bIsNext = false;
      } else {
        final String sCodedSymbol = sDecodedIdentifier.substring(iStartIdx + START_SYMBOL.length(), iEndIdx);
        if ((sCodedSymbol != null) && (sCodedSymbol.length() > 0)) {
          try {
            final int iParsedInt = Integer.parseInt(sCodedSymbol);
            // The parsed int is narrowed to a char. The round-trip check below rejects values that
            // change when narrowed, and text like "_s_007_e_", whose digits differ from the
            // canonical form; both are left in place.
            final char cDecodedSymbol = NumberUtil.trunc(iParsedInt);

            if (sCodedSymbol.equals(String.valueOf((int) cDecodedSymbol))) {
              // Replaces every occurrence of this encoded token at once, and iStartIdx stays the
              // same so the search resumes at the same spot.
              sDecodedIdentifier = replace(sDecodedIdentifier, START_SYMBOL + sCodedSymbol + END_SYMBOL, String.valueOf(cDecodedSymbol));
            } else {
              // Moving one character past the start marker that failed to decode stops the loop
              // from finding the same marker forever.
              iStartIdx++;
            }

          } catch (NumberFormatException e) {
            iStartIdx++;
          }
        } else {
          iStartIdx++;
        }
      }

    }
    return sDecodedIdentifier;
  }

  /**
   * Appends each element of set at the end of the specified StringBuffer 
   * using string representation of each element.
   */
  public static void append(StringBuffer sbBuffer, Set set) {
    final Iterator iter = set.iterator();
    Object value = null;
    boolean bFirst = true;

    while (iter.hasNext()) {
      value = iter.next();
      if (bFirst) {
        bFirst = false;
      } else {
        sbBuffer.append(SEPARATOR);
      }
      sbBuffer.append(value);
    }
  }

  /**
   * Appends each key-value pair of map at the end of the specified StringBuffer 
   * using string representation of key and value.
   */
  public static void append(StringBuffer sbBuffer, Map map) {
    final Iterator iter = map.entrySet().iterator();
    Object key = null;
    Object value = null;
    Map.Entry entry = null;
    boolean bFirst = true;

    while (iter.hasNext()) {
      entry = (Map.Entry) iter.next();
      key = entry.getKey();
      value = entry.getValue();
      if (bFirst) {
        bFirst = false;
      } else {
        sbBuffer.append(SEPARATOR);
      }
      sbBuffer.append(key);
      sbBuffer.append(EQUALITY_SIGN);
      sbBuffer.append(value);
    }
  }

  /**
   * Merges the same lines to uniques.
   * 
   * @param sText source string
   * @return string with merged same lines
   */
  public static String mergeLines(String sText) {
    LineNumberReader lineReader = new LineNumberReader(new StringReader(sText));

    // A HashSet gives no order, so the unique lines come out in an arbitrary order, not in the
    // order they appear.
    final Set textSet = new HashSet();
    final String sLineSeparator = IStringConstants.LINE_SEPARATOR;

    try {
      // LineNumberReader.readLine accepts CR, LF and CR LF, and each line is given the platform
      // separator.
      for (String sLine = lineReader.readLine(); sLine != null; sLine = lineReader.readLine()) {
        textSet.add(sLine + sLineSeparator);
      }
    } catch (IOException ioe) {
      Logger.getLogger().error(ioe);
    } finally {
      try {
        lineReader.close();
      } catch (IOException e) {
        Logger.getLogger().error(e);
      }
    }

    StringBuilder sbResult = new StringBuilder();
    final Iterator iText = textSet.iterator();
    while (iText.hasNext()) {
      sbResult.append(iText.next());
    }

    return sbResult.toString();
  }

  /**
   * Compares two <code>strings</code> in a logical way: sequences of digits
   * are compared as numbers.<br>
   *  
   * <b>Examples:</b><br>
   * <code>"TEST1"</code> is smaller than <code>"test2"</code><br>
   * <code>"test1"</code> is smaller than <code>"test099"</code> etc. <br><br>
   * 
   * Comparison is case insensitive.
   * 
   * @param sFirst The first string to be compared (<code>CharSequence</code>).
   * @param sSecond The second string to be compared (<code>CharSequence</code>).
   * @return A negative integer, zero, or a positive integer as the first string
   * is less than, equal to, or greater than the second.
   */
  public static int compareTwoStrings(String sFirst, String sSecond) {
    // Identical references, including both null, compare equal; one null and one non-null throws
    // when the iterator is built. Case is folded per character, so "TEST1" and "test2" compare on
    // the digits 1 and 2.
    if (sFirst == sSecond) {
      return 0;
    }

    StringCharacterIterator iFirst = new StringCharacterIterator(sFirst);
    StringCharacterIterator iSecond = new StringCharacterIterator(sSecond);

    char first = Character.toLowerCase(iFirst.current());
    char second = Character.toLowerCase(iSecond.current());

    while (true) {
      if ((first == CharacterIterator.DONE) && (second == CharacterIterator.DONE)) {
        return 0; // the method must return 0 when two strings are equals.
      } else if (first == CharacterIterator.DONE) {
        return -1; // exit - either first is shorter or the second one is longer
      } else if (second == CharacterIterator.DONE) {
        return 1; // exit - either first is shorter or the second one is longer
      } else if (Character.isDigit(first) && Character.isDigit(second)) {
        // compareNumbers leaves both iterators on the first non-digit after each number, so the
        // loop must reread current() instead of calling next(); "a10b" against "a9c" returns 1
        // here before 'b' and 'c' are ever compared.
        final int numberCompare = compareNumbers(iFirst, iSecond); // compare digits
        if (numberCompare != 0) {
          return numberCompare;
        }

        // iterators already point at the characters following the numbers
        first = Character.toLowerCase(iFirst.current());
        second = Character.toLowerCase(iSecond.current());
        if (first == CharacterIterator.DONE && second == CharacterIterator.DONE) {
          return 0;
        } else if (first == CharacterIterator.DONE) {
          return -1;
        } else if (second == CharacterIterator.DONE) {
          return 1;
        }
        // Skips the shared next() at the bottom of the loop, which would otherwise step past the
        // character that follows the numbers.
        continue;
      } else {
        if (first < second) {
          return -1;
        } else if (first > second) {
          return 1;
        }
      }
      first = Character.toLowerCase(iFirst.next());
      second = Character.toLowerCase(iSecond.next());
    }
  }

  /**
   * Ignore and skip ISO controls in passed string.
   * 
   * @param sInput source string
   * @return string with skipped ISO controls
   */
  public static String skipISOContols(String sInput) {
    if (sInput == null) {
      return "";
    }
    int length = sInput.length();
    StringBuilder sb = null;
    // Walks backward so that deleting a char does not shift the indexes of chars not yet visited.
    // The copy is only made once a control char is found.
    for (int i = length - 1; i >= 0; --i) {
      char chr = sInput.charAt(i);
      if (Character.isISOControl(chr)) {
        if (sb == null) {
          sb = new StringBuilder(sInput);
        }
        sb.deleteCharAt(i);
      }
    }
    if (sb == null) {
      return sInput;
    }
    return sb.toString();
  }

  /**
   * Convert ISO controls to escaped octals.
   * 
   * @param sInput source string
   * @return string with escaped ISO controls
   */
  public static String convertISOControls(String sInput) {
    if (sInput == null) {
      return "";
    }
    int length = sInput.length();
    StringBuilder sb = null;
    // Backward order lets each edit at i leave lower indexes valid. Inserting the octal first and
    // then '\\' in front of it gives "\" + three octal digits; a backslash is doubled so the
    // escapes can be told apart.
    for (int i = length - 1; i >= 0; --i) {
      char chr = sInput.charAt(i);
      if (Character.isISOControl(chr) || chr == '\\') {
        if (sb == null) {
          sb = new StringBuilder(sInput);
        }
        if (chr == '\\') {
          sb.insert(i, '\\');
        } else {
          sb.deleteCharAt(i);
          sb.insert(i, CharUtil.charToThreeDigitOctal(chr));
          sb.insert(i, '\\');
        }
      }
    }
    if (sb == null) {
      return sInput;
    }
    return sb.toString();
  }

  /**
   * Compare two numbers in a logical way.<br>
   * <b>Examples:</b><br>
   *  <code>"001"</code> is bigger than <code>"01"</code><br>
   *  <code>"001"</code> is smaller than <code>"0000000002"</code> etc.
   * 
   * @param iFirst first number iterator
   * @param iSecond second number iterator
   * @return The value <code>0</code> if iFirst is equal to iSecond;<br>
   *  a value less than <code>0</code> if iFirst is numerically less than iSecond; <br>
   *  and a value greater than <code>0</code> if iFirst is numerically greater than iSecond.
   */
  private static int compareNumbers(StringCharacterIterator iFirst, StringCharacterIterator iSecond) {
    // Leading zeros are counted and skipped first, so "007" and "7" compare by value and only fall
    // back to the zero count when the values tie.
    int firstNumber = 0; // result of comparation of the first string beginning with digits
    final int firstZerosCount = StringUtil.skipZeros(iFirst); // count leading 0 in the first string
    int secondNumber = 0; // result of comparation of the second string beginning with digits
    final int secondZerosCount = StringUtil.skipZeros(iSecond); // count 0 in the second string

    // digit higher position - the number is larger
    char firstChar = Character.toLowerCase(iFirst.current());
    char secondChar = Character.toLowerCase(iSecond.current());

    boolean bFirstDigit;
    boolean bSecondDigit;

    while (true) {
      bFirstDigit = Character.isDigit(firstChar);
      bSecondDigit = Character.isDigit(secondChar);
      if (!(bFirstDigit && bSecondDigit)) {
        break;
      }
      // Only the first differing digit pair is kept: once the two values differ they stop
      // updating, and because equal-length digit runs are compared left to right, that pair
      // decides the order. "123" vs "129" keeps 3 and 9.
      if (firstNumber == secondNumber) { // first and second should point at the same position in numbers
        firstNumber = Character.digit(firstChar, 10);
        secondNumber = Character.digit(secondChar, 10);
      }
      firstChar = Character.toLowerCase(iFirst.next());
      secondChar = Character.toLowerCase(iSecond.next());
    }

    // the number with more digits is bigger
    if (bFirstDigit) {
      return 1; // the first number is bigger than the second number
    } else if (bSecondDigit) {
      return -1; // the second number is bigger than the first number
    }

    if (firstNumber > secondNumber) {
      return 1; // the first number is bigger than the second number
    } else if (secondNumber > firstNumber) {
      return -1; // the second number is bigger than the first number
    }

    // if numbers are equal => the number with the higher quantity of zeros is bigger
    if (firstZerosCount < secondZerosCount) {
      return -1;
    } else if (firstZerosCount > secondZerosCount) {
      return 1;
    }

    return 0;// numbers are equal
  }

  /**
   * Skip 0 characters in string
   * 
   * @param iString String to skip 0 chars
   * @return quantity of 0, that have skipped before the first digit (not equal 0) or the end of a string.
   */
  public static int skipZeros(StringCharacterIterator iString) {
    int zerosCount = 0;

    char currentChar = Character.toLowerCase(iString.current());
    int index = iString.getIndex();

    // Character.isDigit also accepts non-ASCII digits, and Character.digit with radix 10 maps them
    // to 0 through 9.
    while (Character.isDigit(currentChar)) {
      int number = Character.digit(currentChar, 10);//must be 0-9
      if (number != 0) {
        break;
      } else {
        zerosCount++;
        currentChar = Character.toLowerCase(iString.next());
        index = iString.getIndex();
      }
    }

    // Zeros that run up to a non-digit, as in "00x", are a number with value zero. Backing up one
    // place leaves the last '0' for compareNumbers to read as a digit. Without this step "00x"
    // would have no digits left and would sort as if it held no number.
    currentChar = Character.toLowerCase(iString.current());
    // if the first non-zero character is not a digit it means we went beyond the digit
    if (!Character.isDigit(currentChar) && zerosCount > 0) {
      // index is the position of the non-digit, so index - 1 is the last zero.
      iString.setIndex(index - 1);
    }

    return zerosCount;
  }

  /**
   * Return index of the first occurance of characters from given array in given string.
   * 
   * @param sText Input string.
   * @param aChars Characters to find in string.
   * @return Index of the first occurance of characters from given array in given string.
   */
  public static int firstIndexOf(String sText, char[] aChars) {
    int length = sText.length();
    for (int i = 0; i < length; i++) {
      for (char aChar : aChars) {
        if (sText.charAt(i) == aChar) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Removes prefix.
   * 
   * @param sSource source string
   * @param sPrefix prefix to remove
   * @return string with removed prefix
   * @deprecated Use removePrefix() instead
   */
  @Deprecated
  public static String removePrefix2(String sSource, String sPrefix) {
    // Unlike removePrefix, a missing prefix returns null, not the input.
    if (!sSource.startsWith(sPrefix)) {
      return null;
    }
    return sSource.substring(sPrefix.length());
  }

  /**
   * Replaces String sOldString to String sNewString in String sSource.
   * 
   * @param sSource source string
   * @param sOldString string to replace
   * @param sNewString string to replace with
   * @return converted string
   * @deprecated Use replace instead
   */
  @Deprecated
  public static String replace2(String sSource, String sOldString, String sNewString) {
    if ((sSource == null) ||
      (sSource.trim().length() <= 0) ||
      (sOldString == null) ||
      (sOldString.length() < 1) ||
      (sNewString == null)) {
      return sSource;
    }

    StringBuilder sbResult = new StringBuilder();
    int startIndex = sSource.indexOf(sOldString);
    // Replaces only the first occurrence.
    if (startIndex < 0) {
      return sSource;
    }
    sbResult.append(sSource.substring(0, startIndex));
    sbResult.append(sNewString);
    sbResult.append(sSource.substring(startIndex + sOldString.length(), sSource.length()));

    return sbResult.toString();
  }

  /**
   * shortenPathString Function for add paths
   * 
   * @param sLabel label
   * @param maxLength max length
   * @return shortened path string
   */
  public static String shortenPathString(String sLabel, int maxLength) {
    if (sLabel == null || sLabel.length() <= maxLength) {
      return sLabel;
    }
    String sSeparator = "/";
    if (sLabel.indexOf('\\') >= 0) {
      sSeparator = "\\";
    }

    String[] asPath = PathUtil.splitPath(sLabel, sSeparator);
    if (asPath.length == 1) {
      // A label with no separator keeps its last maxLength characters and adds no dots.
      return sLabel.substring(sLabel.length() - maxLength);
    }

    StringBuilder sbBegin = new StringBuilder();
    StringBuilder sbEnd = new StringBuilder();
    if (sLabel.startsWith(sSeparator)) {
      sbBegin.append(sSeparator);
    }

    int beginIdx = 0, endIdx = asPath.length - 1;
    // Whole path segments are taken alternately from the end and from the front until the budget
    // is used. The last segment to be added can push the result past maxLength, and the "..." is
    // never counted against the budget.
    while (sbBegin.length() + sbEnd.length() < maxLength) {
      sbEnd.insert(0, sSeparator + asPath[endIdx]);
      if (sbBegin.length() + sbEnd.length() > maxLength) {
        break;
      }
      // The front only takes segments before the one just added to the end, so no segment appears
      // twice.
      if (beginIdx < endIdx) {
        sbBegin.append(asPath[beginIdx]);
        sbBegin.append(sSeparator);
      }
      beginIdx++;
      if (--endIdx < beginIdx) {
        break;
      }
    }

    return sbBegin.toString() + "..." + sbEnd.toString();
  }

  /**
   * If the length of a string is greater than a given value
   * then string is shortened to the given value length and ended with <code>(...)</code>.<br> 
   * If a string does not exceed the given length, it is returned without changes.
   */
  public static String shortenString(String sText, int length) {
    if (sText != null && sText.length() > length) {
      // The marker is counted inside the limit. length 10 with "abcdefghijkl" gives "abcde(...)".
      // If length is under 5, the result is just "(...)" and is longer than length.
      final int endIndex = Math.max(length - ENDING_DOTS.length(), 0);
      sText = sText.substring(0, endIndex);
      sText = sText + ENDING_DOTS;
    }
    return sText;
  }

  /**
  * Uses 'delimiter' to separate string into substrings
  *
  * @param sSource source string
  * @param delimiter string delimiter
  * @return list of substrings found in the given string
  */
  public static List separate(String sSource, String delimiter) {
    if (sSource == null || delimiter == null) {
      return null;
    }
    // Only one leading delimiter is dropped. An empty piece between two consecutive delimiters is
    // kept, while a trailing delimiter adds no empty piece at the end.
    if (sSource.startsWith(delimiter)) {
      sSource = sSource.substring(delimiter.length());
    }

    int index = 0;
    String secondPart = sSource;
    final ArrayList<String> result = new ArrayList<String>();

    // An empty delimiter would never move forward in the loop below, so the whole string is
    // returned as a single item.
    if (delimiter.length() == 0) {
      result.add(sSource);
      return result;
    }

    while (secondPart.length() > 0) {
      index = secondPart.indexOf(delimiter);
      if (index == -1) {
        result.add(secondPart);
        break;
      } else {
        final String firstPart = secondPart.substring(0, index);
        secondPart = secondPart.substring(index + delimiter.length());
        result.add(firstPart);
      }
    }

    return result;
  }

  /**
   * Replace variables of type ${variable_name} in a string with values from the map.
   *
   * @param source source string
   * @param valueMap source map object
   *
   * @return the source string with variables substituted with the matched values from the map
   */
  public static String substituteVariables(final String source, final Map<String, String> valueMap) {
    return StrSubstitutor.replace(source, valueMap);
  }

}
