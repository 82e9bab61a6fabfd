package com.ellelia.xtest.cpp.util.string;

import com.ellelia.xtest.cpp.util.EncodingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A collection of miscellaneous string methods.
 */
public final class UString
{
  /** Empty array of lines. **/
  public static final String[] NO_LINES = new String[ 0 ];
  /**
   * Alias of NO_LINES: the same shared zero-length array.
   */
  public static final String[] EMPTY = NO_LINES;

  /** Unused private constructor. */
  private UString()
  {
  }

  /**
   * Returns platform-dependent line separator.
   * @return line separator for current platform
   */
  public static String getLineSeparator() {
    String default_nl = System.getProperty("line.separator");
    if (default_nl == null) {
        default_nl = "\n";
    }
    return default_nl;
  }
  
  /** 
   * Checks if 'string' is null, empty string, or consisting of whitespaces only.
   */
  public static boolean isEmptyStringTrimmed(String string) {
    return string == null || string.trim().length() == 0;
  }
  
  /** 
   * Checks if 'sText' is null or empty string.
   */
  public static boolean isEmptyString(String sText)
  {
    return sText == null || sText.length() == 0;
  }

  /**
   * Returns an empty string if the input string is null or returns the string
   * that was inputted in the first place.
   * @param s
   * @return String
   */
  public static String getNotNullString( String s ) {
    if (  s == null ) {
      return IStringConstants.EMPTY;
    } else {
      return s;
    }
  }

  /**
   * Removes matching double or single quotes surrounding an input string.
   * @param sArg Input string
   * @return Input string with the surrounding quotes removed
   */
  public static String unquote(
    String sArg)
  {
    // With the default marks, both double and single quotes are accepted.
    return unquote(sArg, IStringConstants.CHAR_QUOTE + IStringConstants.CHAR_SINGLE_QUOTE);
  }

  /**
   * Removes matching quotes surrounding an input string.
   * @param sArg       input string
   * @param sQuoteMarks characters accepted as quote marks
   * @return Input string with the surrounding quotes removed
   */
  public static String unquote(String sArg, String sQuoteMarks)
  {
    if (sArg == null) {
      return null;
    }
    int len = sArg.length();
    // Strings shorter than two characters cannot be wrapped in a pair of quotes, so they are
    // returned unchanged.
    if (len < 2) {
      return sArg;
    }
    
    char quotMark = sArg.charAt(0);
    // Only one pair is removed and both ends must match, e.g. "'a'" gives a, while "'a\"" is left
    // as it is.
    return (sQuoteMarks.indexOf(quotMark) > -1 && sArg.charAt(len-1) == quotMark) ? sArg.substring(1,len-1) : sArg;
  }
  
  /**
   * Converts an array of strings to an array of arrays of bytes.
   * @param asData - input array of strings.
   * @return an array of arrays of bytes.
   */
  public static byte[][] getByteArrayArray( String[] asData )
  {
    byte[][] result = new byte[asData.length][];

    for(int i = 0; i < asData.length; i++) {
      String sData = asData[i];
      if( sData != null ) {
        // Uses the native encoding, not UTF-8; null entries stay null in the result.
        result[i] = sData.getBytes( EncodingUtil.getNativeEncoding() );
      } else {
        result[i] = null;
      }
    }

    return result;
  }
  
  /** 
   * Strips 'string' of newline characters '\r' and '\n'.
   */
  public static String removeLineSeparatorChar(String string) {
    List<Character> charsToRemove = new ArrayList<>(2);
    charsToRemove.add(Character.valueOf('\r'));
    charsToRemove.add(Character.valueOf('\n'));
    return removeChars(string, charsToRemove);
  }
  
  /**
   * Strips 'string' of all characters from the 'charsToStrip' list.
   */
  public static String removeChars(String string, List<Character> charsToStrip) {
    // Compacts the string in place, copying kept characters forward so that to_i counts the
    // survivors.
    char[] chars = string.toCharArray();
    int num_chars = chars.length;
    int to_i = 0;
    for (int i = 0; i < num_chars; i++) {
      if (!charsToStrip.contains(Character.valueOf(chars[i]))) {
        chars[to_i] = chars[i];
        to_i++;
      }
    }
    return new String(chars, 0, to_i);
  }
  
  /**
   * Converts a collection of <code>String</code> into an array of <code>String</code>.
   *
   * @param collection The collection of strings to be converted.
   * @return an array of <code>String</code>.
   */
  public static String[] toStringArray( Collection<String> collection )
  {
    if( collection == null ) {
      return null;
    }
    else if( collection.isEmpty() ) {
      // Returns the shared empty array rather than a new one.
      return NO_LINES;
    }
    else {
      return collection.toArray( new String[collection.size()] );
    }
  }

  /**
   * Converts a string to an array of strings.
   * @param s The string to be converted
   * @param delimiter The character delimiter for the string
   * @return an array of strings
   */
  public static String[] toArray( String s, char delimiter )
  {
    return toArray( s, delimiter, true );
  }
  
  /**
   * Splits on the delimiter, skipping runs of delimiters, so "a,,b" gives [a, b]. Returns null for
   * null, empty, or delimiter-only input. A backslash-escaped delimiter stays in its piece, and
   * escapes are never removed.
   */
  public static String[] toArray( String s, char delimiter, boolean ignore_escapes )
  {
    if( s == null ) {
      return null;
    }

    int a;
    int b = 0;
    int slength = s.length();

    if( slength == 0 ) {
      return null;
    }

    List<String> ll = new LinkedList<>();

    do {
      // With ignore_escapes, a leading escaped delimiter is skipped together with the plain ones.
      a = skipConsecutive( s, delimiter, b, ignore_escapes );
      b = indexOfUnescaped( s, delimiter, a );

      // a equals b only at the end of the string, so no empty pieces are added.
      if( a != b ) {
        ll.add( s.substring( a, b ) );
      }
    } while( b < slength );

    if( ll.size() == 0 ) {
      return null;
    }

    return toStringArray( ll );
  }


  /**
   * Find index of the symbol in string, omitting the symbol quoted with '\'.
   *
   * @param s String to search for the symbol.
   * @param c Searched symbol.
   * @param offset Initial position of search.
   *
   * @return Index of the symbol in string.
   */
  public static int indexOfUnescaped( String s, char c, int offset )
  {
    int i;
    int length = s.length();

    if( offset == length ) {
      return length;
    }

    while( true ) {
      offset = s.indexOf( c, offset );
      if( offset == -1 ) {
        return length;
      }
      // A delimiter at index 0 has no preceding backslash, so it is always unescaped.
      if( offset == 0 ) {
        return offset;
      }

      // Walks back over the backslashes in pairs: an odd count escapes the character, e.g. "\," is
      // escaped, "\\," is not.
      for( i = offset - 1; i >= 0; i-=2 ) {
        if( s.charAt( i ) == '\\' ) {
          if( i == 0 || s.charAt( i-1 ) != '\\' ) {
            break;
          }
        } else {
          return offset;
        }
      }
      // even number of backslashes reaching the start of the string
      if( i < 0 ) {
        return offset;
      }

      // The match was escaped, so the search resumes after it.
      offset++;
    }
  }

  /**
   * Returns offset to first non-repeating delimiter in string starting from offset.
   *
   * @param s String to search for the symbol.
   * @param delimiter Searched symbol.
   * @param offset Initial position of search.
   * @param ignore_escapes If true, escape characters '\' are ignored.
   */
  public static int skipConsecutive(String s, char delimiter, int offset, boolean ignore_escapes) {
    int slength = s.length();

    // Used by toArray to move past delimiters between pieces; it stops at the first ordinary
    // character or at the end of the string.
    while( offset < slength ) {
      if( s.charAt( offset ) == delimiter ) {
        offset++;
      }
      else if( ignore_escapes && s.charAt( offset ) == '\\' && 
               offset + 1 < slength && s.charAt( offset + 1 ) == delimiter )
      {
        offset += 2;
      }
      else {
        break;
      }
    }

    return offset;
  }

  /**
   * Joins a collection of strings, separated by the specified separator.  Returns an empty <code>String</code> if the
   * <code>pieces</code> is null or empty.  Adds <code>separator</code> between <code>pieces</code> elements or an
   * empty <code>String</code> if <code>separator</code> is null.
   *
   * @param separator The separator to be added between elements of the <code>pieces</code>; possibly null.
   * @param pieces The collection of <code>String</code>s to join; may be null or empty.
   * @return A <code>String</code> of joined <code>String</code>s; not null.
   */
  public static String join( String separator, Collection<String> pieces )
  {
    if( pieces == null || pieces.isEmpty() ) {
      return IStringConstants.EMPTY;
    }
    else {
      if( separator == null ) {
        separator = IStringConstants.EMPTY;
      }
    }

    StringBuilder b = new StringBuilder();
    boolean first = true;

    for( String s : pieces ) {
      if( !first ) {
        b.append( separator );
      }
      else {
        first = false;
      }

      b.append( s );
    }

    return b.toString();
  }
  
  /**
   * Replaces all the occurrences of a string in another string
   *
   * @param sSource The string to search in.
   * @param sOldString - search string for finding and replacing
   * @param sNewString - replacement of search string
   * @return string in which all the occurrences of a string in another string are replaced with sNewString
   */
  public static String replaceAll(String sSource, String sOldString, String sNewString)
  {
    // Whitespace-only sources and empty search strings are returned unchanged; an empty search
    // string would otherwise loop forever.
    if(sSource == null || sSource.trim().length() <= 0 || 
        sOldString == null || sOldString.length() < 1 || sNewString == null) {
      return sSource;
    }
    
    if(sOldString.equals(sNewString)) {
      return sSource;
    }
    
    String sResult = sSource;
    int index = sResult.indexOf(sOldString);
    
    while(index >= 0)
    {        
      StringBuilder sbResult = new StringBuilder();
      sbResult.append(sResult.substring(0, index));
      sbResult.append(sNewString);
      sbResult.append(sResult.substring(index + sOldString.length(), sResult.length()));
      sResult = sbResult.toString();
      
      // Resumes after the inserted text so that a replacement containing the search string is not
      // replaced again, e.g. "a" to "aa" in "a" gives "aa".
      index = sResult.indexOf(sOldString, index + sNewString.length());
    }
    
    return sResult;
  }

  /**
   * Escapes given characters in a string, after doubling every backslash.
   * f.e: 
   * input:
   * <hello world="hi\"there"/> 
   * 
   * each occurrence od \" shall be replaced with \\\" so that the output string shall be
   * <hello world=\"hi\\\"there\"/>
   * 
   * @param s string that contains the characters to be escaped.
   * @param c characters to be escaped
   * @return String with characters escaped
   */
  public static String escapeCharacter(String s, String c)
  {

    if (!isEmptyString(s) && !isEmptyString(c)) {
      // first escape a single backslash character.
      s = s.replace("\\", "\\\\");

      // then the given character
      s = s.replace(c, "\\" + c);
    }

    return s;
  }

}
