package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;
import com.ellelia.xtest.common.matchers.ExactMatcher;
import com.ellelia.xtest.common.matchers.IMatchListener;
import com.ellelia.xtest.common.matchers.RegExpMatcher;

import java.util.regex.Pattern;

/**
 * Creates the name matchers of the models. A pattern is a plain name (matched exactly), or a
 * wildcard pattern after the "wild:" prefix ('*' any text, '?' one character, '\' escapes the next
 * character), or a regular expression after the "regex:" prefix.
 */
public final class UModelMatching {

  public static final String WILD_PREFIX = "wild:"; //$NON-NLS-1$
  public static final String REGEX_PREFIX = "regex:"; //$NON-NLS-1$

  private UModelMatching() {
  }

  /**
   * Creates a case sensitive matcher of the pattern, giving the associated object for matched
   * names.
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher( String sPattern, A associatedObject ) {
    // Plain names here are compared case sensitively.
    return createSimpleMatcher( sPattern, associatedObject, true );
  }

  /**
   * Creates a matcher of the pattern with no associated object.
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher( String sPattern, boolean bCaseSensitive ) {
    // The matcher carries null as its associated object.
    return createSimpleMatcher( sPattern, null, bCaseSensitive );
  }

  @SuppressWarnings( "unchecked" )
  private static <A> AbstractSimpleMatcher<A> createSimpleMatcher( String sPattern, Object associatedObject,
                                                                    boolean bCaseSensitive ) {
    // Prefixes are checked first, so a plain name starting with "wild:" or "regex:" can never be
    // matched exactly.
    if( sPattern.startsWith( WILD_PREFIX ) ) {
      return new RegExpMatcher<A>( wildcardToRegex( sPattern.substring( WILD_PREFIX.length() ) ), associatedObject,
                                   bCaseSensitive, IMatchListener.TRUE_LISTENER );
    }
    if( sPattern.startsWith( REGEX_PREFIX ) ) {
      return new RegExpMatcher<A>( sPattern.substring( REGEX_PREFIX.length() ), associatedObject, bCaseSensitive,
                                   IMatchListener.TRUE_LISTENER );
    }
    // A case insensitive plain name goes through a quoted regular expression, since the exact
    // matcher below takes no case flag.
    if( !bCaseSensitive ) {
      return new RegExpMatcher<A>( Pattern.quote( sPattern ), associatedObject, false, IMatchListener.TRUE_LISTENER );
    }
    return new ExactMatcher<A>( sPattern, associatedObject );
  }

  /**
   * Turns a wildcard pattern into a regular expression.
   */
  static String wildcardToRegex( String sWildcard ) {
    StringBuilder sb = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    for( int i = 0; i < sWildcard.length(); i++ ) {
      char ch = sWildcard.charAt( i );
      // A backslash takes the next character literally; a backslash at the very end is kept as a
      // literal backslash.
      if( ch == '\\' && i + 1 < sWildcard.length() ) {
        literal.append( sWildcard.charAt( ++i ) );
      } else if( ch == '*' || ch == '?' ) {
        // Literal runs are quoted as a whole, so characters like '.' or '$' stay literal. Example:
        // "a.b*" gives "\Qa.b\E.*".
        if( literal.length() > 0 ) {
          sb.append( Pattern.quote( literal.toString() ) );
          literal.setLength( 0 );
        }
        sb.append( ch == '*' ? ".*" : "." ); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        literal.append( ch );
      }
    }
    if( literal.length() > 0 ) {
      sb.append( Pattern.quote( literal.toString() ) );
    }
    return sb.toString();
  }
}
