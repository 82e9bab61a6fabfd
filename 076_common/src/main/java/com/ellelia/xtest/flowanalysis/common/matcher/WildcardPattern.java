/*
 * Matches a whole string against a pattern of literals, '?' and '*', where a backslash escapes the
 * next pattern character. match walks the pattern and the string in step. At a '*' it hands off to
 * matchAnySequence, which tries candidate start positions for the rest of the pattern by calling
 * match again, so backtracking happens between these two methods.
 */
package com.ellelia.xtest.flowanalysis.common.matcher;

import com.ellelia.xtest.flowanalysis.common.Logger;

/**
 * Wildcard pattern matching.
 *
 *  * Patterns:
 *  - '*' any sequence of characters
 *  - '?' any character
 *  - '\' (backslash) escape character
 *
 */
class WildcardPattern {
    private String _pattern = null;
    /**
     * Cached pattern length, the bound for patPos in both methods.
     */
    private int _patEnd = 0;
    private boolean _bEscapeCharEnabled = true;



    private static final char _ANY_CHAR = '?';

    private static final char _ANY_SEQUENCE = '*';

    private static final char _ESCAPE_CHAR = '\\'; // backslash



    WildcardPattern( String sPattern ) {
       // Escapes are always on through this constructor, so "\*" matches only a literal '*'.
       this( sPattern, true );
    }

    private WildcardPattern( String sPattern, boolean bEscapeCharEnabled ){
        _pattern = sPattern;
        _patEnd = _pattern.length();
        _bEscapeCharEnabled = bEscapeCharEnabled;
    }



    public boolean match( String sStr ){
        return match( sStr, 0, sStr.length(), 0 );
    }


    private boolean match( String sStr, int strPos, int strEnd, int patPos ){

        // Example: "a*c" on "abc" matches 'a', reaches '*' at pattern index 1 and returns whatever
        // matchAnySequence finds from string index 1.
        while( strPos < strEnd && patPos < _patEnd) {

            if( _pattern.charAt( patPos ) == _ANY_CHAR ){
                ++strPos;
                ++patPos;
            } else if( _pattern.charAt( patPos ) == _ANY_SEQUENCE ) {
                return matchAnySequence(sStr, strPos, strEnd, patPos );
            } else{
                // This branch is reached only for non-wildcard characters, so a backslash before
                // '?' or '*' makes the next character a literal compared below.
                if (_bEscapeCharEnabled && _pattern.charAt(patPos) == _ESCAPE_CHAR) {
                    ++patPos;
                    if (patPos == _patEnd) {
                        Logger.INSTANCE.warn("Invalid pattern, escape character at the end: " + _pattern);
                        return false;
                    }
                }

                if (sStr.charAt(strPos) == _pattern.charAt(patPos)) {
                    ++strPos;
                    ++patPos;
                } else {
                    return false;
                }
            }
        }

        // Trailing stars may match nothing, so "ab*" matches "ab". A leftover '?' or literal makes
        // the match fail.
        while( patPos < _patEnd && _pattern.charAt(patPos) == _ANY_SEQUENCE){
            ++patPos;
        }

        return strPos == strEnd && patPos == _patEnd;
    }



    private boolean matchAnySequence( String str, int strPos, int strEnd, int patPos ){
        boolean result = false;

        // Question marks right after the star each consume one character first, so "*??" needs at
        // least two characters.
        ++patPos;

        while( patPos < _patEnd  && strPos < strEnd && _pattern.charAt( patPos ) == _ANY_CHAR ){
            ++patPos;
            ++strPos;
        }

        // A star at the pattern's end, after any '?', accepts whatever is left of the string.
        if( patPos == _patEnd ){
            result = true;
        } else{
            while( !result && strPos > -1 && strPos < strEnd ){
                // Only positions holding the next pattern character are tried, which skips
                // hopeless starts. An escape or another '*' is not looked up, so every position is
                // tried in turn.
                char next = _pattern.charAt( patPos );
                if( next != _ANY_SEQUENCE && !( _bEscapeCharEnabled && next == _ESCAPE_CHAR ) ){
                    strPos = str.indexOf( next, strPos );
                }
                // indexOf gives -1 when the next literal is absent, which ends the loop with
                // false. In "a*c" on "abc" it jumps to index 2, where match finishes the pattern.
                if( strPos > -1 ){
                    result = match( str, strPos, strEnd, patPos );
                    if( !result ){
                        ++strPos;
                    }
                }
            }
        }

        return result;
    }

}
