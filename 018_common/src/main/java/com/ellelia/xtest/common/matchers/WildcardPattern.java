package com.ellelia.xtest.common.matchers;

import com.ellelia.xtest.common.UArrays;

/**
 * A class to match strings with wildcards. Especially useful for file match like *.pdf.
 *
 * Wildcards: * - any sequence of any characters (length >= 0)
 *            ? - one any character
 */
class WildcardPattern {

  private String _pattern = null;
  private int _patEnd = 0;
  private boolean _bEscapeCharEnabled = true;

  private static final char _ANY_CHAR = '?';
  private static final char _ANY_SEQUENCE = '*';
  private static final char _ESCAPE_CHAR = '\\';


  ///////////////////////////////////////////////////////////////////////////////
  // Operations
  //

  WildcardPattern( String sPattern ) {
    this( sPattern, true );
  }

  private WildcardPattern( String sPattern, boolean bEscapeCharEnabled ) {
    this._pattern = sPattern;
    // _patEnd is cached so the loops do not call length() again; a null pattern throws here.
    this._patEnd = _pattern.length();
    this._bEscapeCharEnabled = bEscapeCharEnabled;
  }

  public boolean match( String sStr ) {
    // A null string throws NullPointerException.
    return match( sStr, 0, sStr.length(), 0 );
  }

  @SuppressWarnings( "unused" )
  @Override
  public boolean equals( Object obj ) {
    if( obj instanceof WildcardPattern ) {
      WildcardPattern other = (WildcardPattern)obj;
      if( this._pattern.equals( other._pattern ) &&
          this._bEscapeCharEnabled == other._bEscapeCharEnabled &&
          this._patEnd == other._patEnd ) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }

  }

  @Override
  public int hashCode() {
    return UArrays.hashCode( new Object[] { this._pattern, _patEnd, _bEscapeCharEnabled } );
  }

  /**
   * Method which handles the matching.
   *
   * @param sStr string to match.
   * @param strPos current position in the string.
   * @param strEnd end position in the string.
   * @param patPos current position in the pattern.
   * @return <code>true</code> if the string matches; <code>false</code> otherwise.
   */
  private boolean match( String sStr, int strPos, int strEnd, int patPos ) {
    boolean result = false;

    // check until first * or end reached; simple match
    while( strPos < strEnd && patPos < _patEnd ) {
      if( _pattern.charAt( patPos ) == _ANY_CHAR ) {
        strPos++;
        patPos++;
      } else if( _pattern.charAt( patPos ) == _ANY_SEQUENCE ) {
        // have * so need recursive check
        return matchAnySequence( sStr, strPos, strEnd, patPos );
      } else {
        // check escape character
        if( _bEscapeCharEnabled && _pattern.charAt( patPos ) == _ESCAPE_CHAR ) {
          // A backslash makes the next character literal, so "\*" matches only "*".
          patPos++;
          if( patPos == _patEnd ) {
            Logger.getLogger().warn( "Invalid pattern, escape character at the end: " + _pattern );
            return false;
          }
        }
        if( sStr.charAt( strPos ) == _pattern.charAt( patPos ) ) {
          strPos++;
          patPos++;
        } else {
          // mismatch
          return false;
        }
      }
    }

    // skip any trailing *
    while( patPos < _patEnd && _pattern.charAt( patPos ) == _ANY_SEQUENCE ) {
      patPos++;
    }

    // return true if reached end of pattern and string, else false
    result = strPos == strEnd && patPos == _patEnd;
    return result;
  }

  private boolean matchAnySequence( String str, int strPos, int strEnd, int patPos ) {
    boolean result = false;

    // Steps past the "*" itself; the loop below also takes in any "?" that follows it.
    patPos++;

    // skip any ? used before next *
    while( patPos < _patEnd && strPos < strEnd && _pattern.charAt( patPos ) == _ANY_CHAR ) {
      patPos++;
      strPos++;
    }

    // if now at end, then rest of string matches; otherwise handle recursive check
    if( patPos == _patEnd ) {
      // rest of string matches
      result = true;
    } else {
      // recursive check from each position that matches next
      // char, for first success
      while( !result && strPos > -1 && strPos < strEnd ) {
        // Only positions holding the next pattern character are tried. An escape or "*" as the
        // next character is not looked up, so every position is tried in turn.
        char next = _pattern.charAt( patPos );
        if( next != _ANY_SEQUENCE && !( _bEscapeCharEnabled && next == _ESCAPE_CHAR ) ) {
          strPos = str.indexOf( next, strPos );
        }
        if( strPos > -1 ) {
          result = match( str, strPos, strEnd, patPos );

          // bump string index ready to try recursive match again
          if( !result ) {
            // On failure the search moves one place on, so the next occurrence is tried; the
            // number of tries grows with how often the character occurs.
            strPos++;
          }
        }
      }
    }

    return result;
  }

}
