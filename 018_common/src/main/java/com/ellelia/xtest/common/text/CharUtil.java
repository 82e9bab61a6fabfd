package com.ellelia.xtest.common.text;

/**
 * Utility methods on characters.
 */
public final class CharUtil {

  /**
   * Maximal ascii code.
   */
  private static final char MAX_ASCII_STANDARD = 0x7F;

  private CharUtil() {
    // do nothing
  }

  public static String charToFourDigitHex( char c ) {
    // Left-pads with zeros: 0xE9 gives "e9", uppercased to "E9", then padded to "00E9".
    StringBuilder result = new StringBuilder( Integer.toHexString( c ).toUpperCase() );
    while( result.length() < 4 ) {
      result.insert( 0, '0' );
    }
    return result.toString();
  }

  public static String charToThreeDigitOctal( char c ) {
    StringBuilder result = new StringBuilder( Integer.toOctalString( (int)c ) );
    while( result.length() < 3 ) {
      result.insert( 0, '0' );
    }
    return result.toString();
  }

  public static boolean isHexDigit( char c ) {
    // Character.isDigit also accepts non-ASCII decimal digits, not just '0' to '9'.
    return Character.isDigit( c )
        || (c >= 'a' && c <= 'f')
        || (c >= 'A' && c <= 'F');
  }

  public static boolean isNewLine( char c ) {
    return c == '\n' || c == '\r';
  }

  public static String toSourceCodeString( char c, boolean addQuotes ) {
    StringBuilder result = new StringBuilder();
    // Backslash, single quote and common control characters get a backslash escape
    if( "\\'\n\r\t\b\f".indexOf( c ) >= 0 ) {
      result.append( '\\' );
      switch( c ) {
        case '\n':
          result.append( 'n' );
          break;
        case '\r':
          result.append( 'r' );
          break;
        case '\t':
          result.append( 't' );
          break;
        case '\b':
          result.append( 'b' );
          break;
        case '\f':
          result.append( 'f' );
          break;
        // Backslash and single quote are escaped as themselves, giving \\ and \'.
        default:
          result.append( c );
      }
    } else if( Character.isISOControl( c ) ) {
      result.append( '\\' );
      result.append( charToThreeDigitOctal( c ) );
    } else if( (c > MAX_ASCII_STANDARD) ) {
      result.append( "\\u" );
      result.append( charToFourDigitHex( c ) );
    } else {
      result.append( c );
    }

    if( addQuotes ) {
      result.insert( 0, '\'' );
      result.append( '\'' );
    }

    return result.toString();
  }

  public static String toSourceCodeString( char c ) {
    return toSourceCodeString( c, true );
  }

  /**
   * Determines whether char is high-surrogate char of a surrogate pair.
   */
  public static boolean isHighSurrogate( char ch ) {
    return ch >= 0xd800 && ch <= 0xdbff;
  }

  /**
   * Determines whether char is low-surrogate char of a surrogate pair.
   */
  public static boolean isLowSurrogate( char ch ) {
    return ch >= 0xdc00 && ch <= 0xdfff;
  }

}
