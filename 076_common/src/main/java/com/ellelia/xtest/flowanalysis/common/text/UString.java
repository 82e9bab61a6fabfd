package com.ellelia.xtest.flowanalysis.common.text;

import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.text.CharUtil;
import com.ellelia.xtest.flowanalysis.common.cache.WeakPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Text utilities - Use Apache API's if possible.
 * 
 * if you have more methods, check {@link org.apache.commons.lang3.StringUtils} perhaps they are implemented there.
 */
public final class UString {

  /* POOL OF STRINGS */
  /**
   * Weak referenced pool of strings - it is used to prevent situation with many duplicated strings that are not needed.
   * <p>
   * Example usage:
   * 
   * <pre>
   * Single string	- String s = weakIntern("foo");
   * Array			- String[] array = weakIntern(new String[] {"foo", "bar"});
   * </pre>
   * 
   * </p>
   * <p>
   * <b>Note: only use for very high count repetitive strings.</b>
   * </p>
   */
  private static final WeakPool<String> STRING_WEAK_POOL = new WeakPool<>();

  /* EMPTY STRINGS */
  /**
   * String array of zero length constant.
   */
  public static final String[] NO_LINES = new String[0];

  /**
   * String array of zero length constant.
   * <p>
   * Use NO_LINES
   * 
   */
  public static final String[] EMPTY = NO_LINES;

  /* METHODS */

  /**
   * Resize an array of strings.
   * 
   * @param a
   *          the array to resize.
   * @param new_size
   *          the new size of the array.
   * @return the resized array or the original array if new_size is equal to
   *         current size.
   */
  public static String[] resize(final String a[], final int new_size) {
    // When the size is unchanged, the same array is returned rather than a copy, so callers may
    // share it.
    if (a.length == new_size)
      return a;
    else if (new_size == 0)
      return NO_LINES;
    else {
      final String a_new[] = new String[new_size];
      // Shrinking truncates and growing pads with nulls; for example, resizing [a,b,c] to 2 gives
      // [a,b].
      final int copyLen = a.length > new_size ? new_size : a.length;// take smaller
      System.arraycopy(a, 0, a_new, 0, copyLen);
      return a_new;
    }
  }

  /**
   * Checks whether a character in the specified String is preceded by an escape character.
   * 
   * @param s
   *          the String in which to search.
   * @param position
   *          position of the character to check for escape.
   * @return <code>true</code> if the specified character in the specified string is escaped(preceded by an escape character), <code>false</code> otherwise.
   */
  public static boolean escaped(final String s, final int position) {
    boolean result = false;

    // Counts consecutive backslashes; an odd count means escaped, so in "\\\\x" the x is not
    // escaped.
    for (int index = position - 1; index >= 0; index--) {
      if (s.charAt(index) == '\\') {
        result = !result;
      } else
        break;
    }

    return result;
  }

  /**
   * Returns <code>true</code> if position is inside single or double quotes in quote.
   * 
   * @param s
   *          code fragment.
   * @param position
   *          position of a character in String <code>s</code>
   */
  public static boolean quoted(final String s, final int position) {
    boolean in_single = false;
    boolean in_double = false;

    // search back for LF or CR character
    // if not found, set start_position as the position of the most beginning
    int line_start = UString.lastIndexOf(s, '\n', '\r', position);
    if (line_start < 0) {
      line_start = 0;
    }

    for (int i = line_start; i < position; ++i) {
      // A quote of the other kind inside an open string is ignored.
      if (!in_double && s.charAt(i) == '\'' && !escaped(s, i)) {
        in_single = !in_single;
      } else if (!in_single && s.charAt(i) == '\"' && !escaped(s, i)) {
        in_double = !in_double;
      }
    }

    return in_single || in_double;
  }

  /**
   * Skips comment or commented code paragraphs.
   * 
   * @param s
   *          code fragment.
   * @param from
   *          starting position of any subsequence.
   * @return the position after the comment starting at <code>from</code>, or <code>from</code> if no comment starts there.
   */
  public static int skipComments(final String s, final int from) {
    int i = from;
    final int length = s.length();

    // A '/' at the last index cannot start a comment, and one inside quotes or escaped is kept.
    if (i < length && s.charAt(i) == '/' && !escaped(s, i) && !quoted(s, i) && i < length - 1) {
      if (s.charAt(i + 1) == '/') {
        // For a line comment, the result is the position of the line break, which is kept; with no
        // break, the rest of the string is skipped.
        i = UString.indexOf(s, '\n', '\r', i + 1);
        if (i < 0) {
          return length;
        }
      } else if (s.charAt(i + 1) == '*') {
        i++;
        for (; i < length; i++) {
          if (s.charAt(i) == '/' && (i > 0 && s.charAt(i - 1) == '*')) {
            break;
          }
        }
        // Steps past the closing '/'; an unclosed block comment gives length + 1.
        i++;
      }
    }

    return i;
  }

  /**
   * Removes comments from the given string.
   * 
   * @param s
   *          code fragment.
   * @return the code fragment without comments.
   */
  public static String stripComments(final String s) {
    final int length = s.length();
    // The output is never longer than the input, so a buffer of equal size suffices.
    final char buffer[] = new char[length];
    int index = 0;
    int i = skipComments(s, 0);
    // Each kept character is followed by a fresh comment check at the next position.
    for (; i < length; i = skipComments(s, i + 1)) {
      buffer[index++] = s.charAt(i);
    }
    return new String(buffer, 0, index);
  }

  /**
   * Identical results to String.indexOf(), but only works on one or two chars.
   * 
   * @param s
   *          the string to search for chars in.
   * @param m1
   *          the first char.
   * @param m2
   *          the second char.
   * @param from
   *          the position to start from.
   * @return the position of the first of the chars found, or -1 if neither is found.
   */
  public static int indexOf(final String s, final char m1, final char m2, final int from) {
    final int length = s.length();
    for (int i = from; i < length; i++) {
      final char c = s.charAt(i);
      if (c == m1 || c == m2) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns last position of <code>m1</code> or <code>m2</code> in string <code>s</code>.
   * 
   * @param s
   *          string to find a match in.
   * @param m1
   *          the first char.
   * @param m2
   *          the second char.
   * @param from
   *          position to start from.
   * @return the position of the first char found in string from char <code>from</code> reversely towards the beginning of string <code>s</code>. If <code>m1</code> or <code>m2</code> not found, returns <code>-1</code>.
   */
  public static int lastIndexOf(final String s, final char m1, final char m2, final int from) {
    // from must be a valid index; a negative from returns -1.
    for (int i = from; i >= 0; i--) {
      final char c = s.charAt(i);
      if (c == m1 || c == m2) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Convert a string collection contents to a String[] array.
   * 
   * @param collection
   *          the String's collection to be converted.
   * @return the resulting string array or null if the original collection was
   *         null.
   */
  public static String[] toStringArray(Collection<String> collection) {
    if (collection == null) {
      return null;
    }
    if (collection.isEmpty()) {
      return NO_LINES;
    }
    // The array is sized to match, so toArray fills and returns that same array.
    return collection.toArray(new String[collection.size()]);
  }

  /**
   * Concatenate the contents of the given string array using the specified
   * separator.
   * 
   * @return the resulting string or an empty string if the original array is
   *         null or empty.
   */
  public static String concatenate(String[] asEntries, String sSeparator) {
    return concatenate(asEntries, 0, sSeparator);
  }

  /**
   * Concatenate the specified contents of the given string array using the
   * specified separator.
   * 
   * @return the resulting string or an empty string if the original array is
   *         null or empty.
   */
  public static String concatenate(String[] asEntries, int fromIndex, String sSeparator) {
    // Starting at or past the end yields ""; null entries are appended as "null".
    if (asEntries != null && asEntries.length > fromIndex) {
      StringBuilder sb = new StringBuilder();
      for (int i = fromIndex; i < asEntries.length; i++) {
        // A separator goes before every entry but the first, so leading empty entries keep theirs.
        if (i > fromIndex) {
          sb.append(sSeparator);
        }
        sb.append(asEntries[i]);
      }
      return sb.toString();
    }
    return ""; //$NON-NLS-1$
  }

  /**
   * <p>
   * Replaces the first occurrence, if found, in a String with another String.
   * </p>
   * 
   * <pre>
   *  UString.replaceOne(null, *, *)        = null
   *  UString.replaceOne("", *, *)          = ""
   *  UString.replaceOne("any", null, *)    = "any"
   *  UString.replaceOne("any", "", *)      = "any"
   *  UString.replaceOne("aba", "a", null)  = "ba"
   *  UString.replaceOne("aba", "a", "")    = "ba"
   *  UString.replaceOne("aba", "a", "z")   = "zba"
   * </pre>
   * 
   * @param string
   *          text to search and replace in, may be null
   * @param token
   *          the String to search for, may be null
   * @param replacement
   *          the String to replace the first occurrence with, may be null
   * @return the text with the replaced String (the same object if no occurrence
   *         found)
   */
  public static String replaceOne(String string, String token, String replacement) {

    if (string == null) {
      return null;
    }

    if (isEmpty(token)) {
      return string;
    }

    int index = string.indexOf(token);
    if (index == -1) {
      return string;
    }

    // StringBuffer is synchronized; a StringBuilder would behave the same here.
    StringBuffer sbNewString = new StringBuffer();
    sbNewString.append(string.substring(0, index));
    if (replacement != null) {
      sbNewString.append(replacement);
    }
    sbNewString.append(string.substring(index + token.length(), string.length()));
    return sbNewString.toString();
  }

  /**
   * Replaces each run of whitespace characters with a single space and trims the string. If the option for keeping white spaces in quotes is active,
   * whitespace inside quotes remains unchanged.
   * 
   * @param sInputString
   *          String to be stripped
   * @param bKeepQuoted
   *          whether or not to keep the whitespace characters in quotes untouched
   * @return the trimmed string where each run of whitespace characters is replaced with a single space character
   * @see Character#isWhitespace(char)
   */
  public static String replaceWhitespacesBySpace(String sInputString, boolean bKeepQuoted) {
    // Trimming first means leading and trailing whitespace is never turned into a space. A null
    // input throws.
    sInputString = sInputString.trim();
    char[] aCharacters = sInputString.toCharArray();

    boolean bIsPreviousWhitespace = false;
    int length = aCharacters.length;
    StringBuilder sbResult = new StringBuilder(length);
    for (int index = 0; index < length; index++) {
      char character = aCharacters[index];
      // When bKeepQuoted is set, whitespace inside quotes counts as ordinary text and is copied
      // unchanged. quoted() is called on the trimmed string, so the indexes line up.
      boolean bIsWhitespace = Character.isWhitespace(character) && (!bKeepQuoted || !UString.quoted(sInputString, index));
      if (!bIsWhitespace) {
        if (bIsPreviousWhitespace) {
          sbResult.append(' ');
        }
        sbResult.append(character);
      }
      bIsPreviousWhitespace = bIsWhitespace;
    }
    return sbResult.toString();
  }

  /**
   * Gets the index of the first non whitespace character in the given range of the string.
   * 
   * @param string
   *          String in which to search
   * @param from
   *          start of range to search
   * @return the position of the first non whitespace character in the range or -1 if string does not contain characters other than whitespaces in the given
   *         range
   * @see Character#isWhitespace(char)
   */
  public static int indexOfFirstNonWhite(String string, int from) {
    // A from past the end returns -1; a negative from throws.
    int length = string.length();
    for (int i = from; i < length; i++) {
      if (!Character.isWhitespace(string.charAt(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Maps control characters to the letter used after a backslash; it is shared and must not be
   * modified.
   */
  private static Map<Character, Character> escapeMap = new HashMap<Character, Character>() {
    private static final long serialVersionUID = -1438907021921868702L;
    {
      put('\n', 'n');
      put('\r', 'r');
      put('\t', 't');
      put('\b', 'b');
      put('\f', 'f');
    }
  };

  /**
   * Creates a String that contains Java source code for the string.
   * 
   * @param str
   *          the String to make a source code representation of
   * @param add_quotes
   *          <code>true</code> to add quotes to escaped string
   * @return a String that contains Java source code for the string
   */
  public static String toSourceCodeString(String str, boolean add_quotes) {
    StringBuilder sb = new StringBuilder(str);
    // Backslash and double quote are escaped as themselves; the others are mapped through
    // escapeMap.
    String escapable_characters = "\\\"\n\r\t\b\f";

    // str_length grows as characters are inserted, so the loop covers the expanded text and skips
    // the escape sequences it adds.
    for (int index = 0, str_length = sb.length(); index < str_length; ++index) {
      char next_char = sb.charAt(index);

      // characters escaped with a backslash, some of them mapped to a letter
      if (escapable_characters.indexOf(next_char) >= 0) {
        sb = sb.insert(index, '\\');
        ++index;
        if (escapeMap.containsKey(next_char)) // see if it is to be escaped to
        // something special
        {
          sb.setCharAt(index, escapeMap.get(next_char).charValue());
        } // otherwise, it remains
        ++str_length;
      } // control characters are written as octal escapes
      else if (Character.isISOControl(next_char) || next_char == '\u00A5') // \u00A5 == Yen symbol
      {
        sb = sb.insert(index, '\\');
        ++index;
        sb.replace(index, index + 1, CharUtil.charToThreeDigitOctal(next_char));
        str_length += 3;
      } else if (next_char >= 128 && !ULocale.isJapanese())// above max ASCII value and not in Japanese locale
      {
        sb.insert(index, '\\');
        ++index;
        sb.insert(index, 'u');
        ++index;
        sb.replace(index, index + 1, CharUtil.charToFourDigitHex(next_char));
        str_length += 5;
      }
    } // next_char

    if (add_quotes)
      return UString.addQuotes(sb.toString());
    else
      return sb.toString();
  }

  /**
   * Escapes newline, carriage return, tab, backspace and form feed characters with a backslash.
   * 
   * @param str
   *          the String to escape
   * @return the String with the special characters escaped
   */
  public static String escapeSpecialCharacters(String str) {
    StringBuilder sb = new StringBuilder(str);
    String special_characters = "\n\r\t\b\f";

    // Unlike toSourceCodeString, backslashes and quotes are left as is.
    for (int index = 0, str_length = sb.length(); index < str_length; ++index) {
      char next_char = sb.charAt(index);

      if (special_characters.indexOf(next_char) >= 0) {
        sb = sb.insert(index, '\\');
        ++index;
        sb.setCharAt(index, escapeMap.get(next_char).charValue());
        ++str_length;
      }
    }

    return sb.toString();
  }

  /**
   * Add double quotes to String
   */
  public static String addQuotes(String str) {
    return UString.addQuotes(str, '\"');
  }

  /**
   * Add quotes to the given string. This function may add different types of quotes as long as both are the same.
   * 
   * @param str
   *          string that should have quotes added
   * @param quote
   *          quote character to use
   * @return quoted string
   */
  public static String addQuotes(String str, char quote) {
    // The same character is used on both sides; str is not escaped.
    return String.valueOf(quote) + str + quote;
  }

  /* POOL OF STRINGS FUNCTIONALITY */
  /**
   * Creates a copy of the given string, and returns it from the pool of strings (if not yet present in) - pool is in weak references, so it will probably be
   * removed after one GC cycle.
   * 
   * @param sOriginal
   *          Original string to be added to the pool of strings
   * @return Returns the copy of the original, if it was not yet added to the pool, or the string from the pool
   */
  public synchronized static String weakIntern(String sOriginal) {
    //null - safe
    if (sOriginal == null) {
      // A null input gives null.
      return null;
    }
    //we have to do a new String to remove any backing values - just to make sure
    String sTrimmed = new String(sOriginal);
    // The copy ensures the pool holds its own String rather than the caller's instance. Entries
    // are weakly referenced, so they can disappear after GC.
    return STRING_WEAK_POOL.add(sTrimmed);
  }

  /**
   * This does the same functionality as {@link UString#weakIntern(String)}, but for array of strings.
   * <p>
   * Creates a copy of each of the strings in given array, and returns them from the pool of strings (if not yet present in) - pool is in weak references, so it
   * will probably be removed after one GC cycle.
   * </p>
   * 
   * @param strings
   *          Original array of string to be added to the pool of strings
   * @return Returns the array that has elements of the original, if they were not yet added to the pool, or the strings from the pool
   */
  public synchronized static String[] weakIntern(String[] strings) {
    //null - safe
    if (strings == null) {
      return null;
    }

    if (strings.length == 0) {
      return NO_LINES;
    }

    // Null elements are kept in place, so the result has the same length and order as the input.
    List<String> listToReturn = new ArrayList<>();

    Arrays.asList(strings).forEach((original) -> {
      if (original != null) {
        listToReturn.add(STRING_WEAK_POOL.add(new String(original)));
      } else {
        listToReturn.add(null);
      }
    });

    String[] arrayToReturn = new String[listToReturn.size()];

    return listToReturn.toArray(arrayToReturn);

  }

  /**
   * Returns end of line based on operating system where module is running
   * 
   * @return end of line characters based on system
   */
  public static String getLineSeparator() {
    // Falls back to "\n" if the property is unset.
    String lineSeparator = System.getProperty("line.separator");
    if (lineSeparator == null)
      lineSeparator = "\n";
    return lineSeparator;
  }

  /**
   * Checks if any of strings objects are null or empty
   * 
   * @param strings
   *          array of strings to check
   * @return true if any string is empty or null
   */
  public static boolean isAnyEmptyTrimmed(String... strings) {
    // An empty varargs array returns false, but passing a null array throws.
    for (String string : strings) {
      if (string == null || string.trim().length() == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if a string is empty ("") or null.
   * 
   * <pre>
   *  UString.isEmpty(null)      = true
   *  UString.isEmpty("")        = true
   *  UString.isEmpty(" ")       = false
   *  UString.isEmpty("bob")     = false
   *  UString.isEmpty("  bob  ") = false
   * </pre>
   * 
   * @param string
   *          the String to check, may be null
   * @return <code>true</code> if the String is empty or null
   */
  public static boolean isEmpty(String string) {
    return string == null || string.length() == 0;
  }

  /**
   * Checks if a string is empty ("") or null after trimming.
   * 
   * <pre>
   * UString.isEmptyTrimmed(null)      = true
   * UString.isEmptyTrimmed("")        = true
   * UString.isEmptyTrimmed(" ")       = true
   * UString.isEmptyTrimmed("bob")     = false
   * UString.isEmptyTrimmed("  bob  ") = false
   * </pre>
   * 
   * @param string
   *          the String to check, may be null
   * @return <code>true</code> if the String is empty or null
   */
  public static boolean isEmptyTrimmed(String string) {
    return UString.isAnyEmptyTrimmed(string);
  }

  /**
   * Checks if a string is not empty ("") and not null. While this call returns the opposite of <code>isEmpty(String)</code> having positive condition here
   * makes code look more "natural" sometimes.
   * 
   * <pre>
   *  UString.isNonEmpty(null)      = false
   *  UString.isNonEmpty("")        = false
   *  UString.isNonEmpty(" ")       = true
   *  UString.isNonEmpty("bob")     = true
   *  UString.isNonEmpty("  bob  ") = true
   * </pre>
   * 
   * @param string
   *          the String to check, may be null
   * @return <code>true</code> if the String is not empty and not null
   */
  public static boolean isNonEmpty(String string) {
    return string != null && string.length() > 0;
  }

  /**
   * Checks if a string is not empty ("") and not null. While this call returns the opposite of <code>isEmptyTrimmed(String)</code> having positive condition
   * here makes code look more "natural" sometimes.
   * 
   * <pre>
   * UString.isNonEmptyTrimmed(null)      = false
   * UString.isNonEmptyTrimmed("")        = false
   * UString.isNonEmptyTrimmed(" ")       = false
   * UString.isNonEmptyTrimmed("bob")     = true
   * UString.isNonEmptyTrimmed("  bob  ") = true
   * </pre>
   * 
   * @param string
   *          the String to check, may be null
   * @return <code>true</code> if the String is not empty and not null
   */
  public static boolean isNonEmptyTrimmed(String string) {
    return string != null && string.trim().length() > 0;
  }

  public static boolean isNumber(String string) {
    // The empty string counts as a number, because allMatch on no characters is true.
    return string != null && string.chars().allMatch(Character::isDigit);
  }

  public static boolean equals(String sText1, String sText2) {
    // Identical references, including two nulls, are equal.
    if (sText1 == sText2) {
      return true;
    }
    return sText1 == null ? false : sText1.equals(sText2);
  }

  public static String join(String separator, String[] pieces) {
    if (pieces == null || pieces.length == 0) {
      return "";
    }
    if (separator == null) {
      separator = "";
    }
    // A null first piece appears as "null"; a null separator is treated as empty.
    StringBuilder b = new StringBuilder(pieces[0]);
    for (int i = 1; i < pieces.length; i++) {
      b.append(separator);
      b.append(pieces[i]);
    }
    return b.toString();
  }

  public static String join(String separator, Collection<String> pieces) {
    // A null collection throws, unlike the array overload.
    return join(separator, pieces.toArray(new String[pieces.size()]));
  }

}
