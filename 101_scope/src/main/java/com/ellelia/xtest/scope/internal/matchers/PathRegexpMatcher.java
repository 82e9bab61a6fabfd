package com.ellelia.xtest.scope.internal.matchers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matcher which uses regular expressions against file paths
 */
public final class PathRegexpMatcher implements IMatcher {

  /**
   * Creates a matcher using a regular expression string.
   * 
   * @param sRegExp the regular expression to parse
   */
  public PathRegexpMatcher( String sRegExp ) {
    _pattern = Pattern.compile( convertSeparators( sRegExp ) );
  }

  /**
   * Converts the path separator.
   */
  static String convertSeparators( String sExpression ) {
    if( sExpression == null ) {
      return null;
    }
    // A single \ is also accepted as the path separator,
    // not only the escaped form a regular expression requires.
    String sResult = sExpression.replace( "\\/", "/" ); // first reset //$NON-NLS-1$ //$NON-NLS-2$
    // After this step every backslash is a forward slash, so backslash escapes in the expression
    // no longer survive.
    return sResult.replace( "\\", "/" ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * {@inheritDoc}
   * The method use a {@code java.util.regex.Matcher} internally so the call
   * is not thread safe but we use synchronization to enforce the requirement in this match method.
   */
  public synchronized boolean matches( String sPath ) {
    // One Matcher is created lazily and then reused through reset, and the synchronized method
    // keeps concurrent callers off that shared state.
    if( _matcher == null ) {
      _matcher = _pattern.matcher( convertSeparators( sPath ) );
    } else {
      _matcher.reset( convertSeparators( sPath ) );
    }
    // matches() requires the whole converted path to fit the pattern, not just a substring of it.
    return _matcher.matches();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return _pattern.pattern();
  }

  private final Pattern _pattern;
  private Matcher _matcher = null;
}
