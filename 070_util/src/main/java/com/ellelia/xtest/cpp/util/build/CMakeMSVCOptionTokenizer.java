package com.ellelia.xtest.cpp.util.build;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Splits an MSVC command line (as CMake writes it for cl.exe) the way the Microsoft C runtime does:
 * white space separates arguments outside double quotes; quotes are removed; backslashes are
 * literal except before a quote, where each pair gives one backslash and an odd one escapes the
 * quote.
 */
public final class CMakeMSVCOptionTokenizer {

  private final String[] _asTokens;
  /**
   * The whole line is split in the constructor; this only indexes into the result.
   */
  private int _index = 0;

  public CMakeMSVCOptionTokenizer( String sCommandLine ) {
    _asTokens = tokenize( sCommandLine );
  }

  public boolean hasMoreElements() {
    return _index < _asTokens.length;
  }

  public String nextOption() {
    if( !hasMoreElements() ) {
      throw new NoSuchElementException();
    }
    return _asTokens[_index++];
  }

  /**
   * @return number of the arguments not read yet
   */
  public int getAvailCount() {
    return _asTokens.length - _index;
  }

  private static String[] tokenize( String sCommandLine ) {
    List<String> tokens = new ArrayList<String>();
    StringBuilder token = new StringBuilder();
    boolean bInToken = false;
    boolean bQuoted = false;
    int len = sCommandLine.length();
    for( int i = 0; i < len; i++ ) {
      char c = sCommandLine.charAt( i );
      if( c == '\\' ) {
        int iBackslashes = 0;
        // Leaves i on the first character after the run of backslashes.
        while( (i < len) && (sCommandLine.charAt( i ) == '\\') ) {
          iBackslashes++;
          i++;
        }
        if( (i < len) && (sCommandLine.charAt( i ) == '"') ) {
          // Example: three backslashes before a quote give one backslash and a literal quote; two
          // give one backslash, and the quote toggles quoting.
          for( int j = 0; j < iBackslashes / 2; j++ ) {
            token.append( '\\' );
          }
          if( iBackslashes % 2 == 1 ) {
            token.append( '"' );
          } else {
            bQuoted = !bQuoted;
          }
        } else {
          for( int j = 0; j < iBackslashes; j++ ) {
            token.append( '\\' );
          }
          // Steps back so the outer loop handles that character normally.
          i--;
        }
        bInToken = true;
      } else if( c == '"' ) {
        bQuoted = !bQuoted;
        // Marking the token here keeps "" as an empty argument instead of dropping it.
        bInToken = true;
      } else if( Character.isWhitespace( c ) && !bQuoted ) {
        if( bInToken ) {
          tokens.add( token.toString() );
          token.setLength( 0 );
          bInToken = false;
        }
      } else {
        token.append( c );
        bInToken = true;
      }
    }
    // An unclosed quote leaves the rest of the line, spaces included, in the last argument.
    if( bInToken ) {
      tokens.add( token.toString() );
    }
    return tokens.toArray( new String[tokens.size()] );
  }
}
