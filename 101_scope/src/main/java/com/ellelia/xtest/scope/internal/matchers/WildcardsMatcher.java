package com.ellelia.xtest.scope.internal.matchers;

import com.ellelia.xtest.common.regex.WildcardListMatcher;
import com.ellelia.xtest.common.text.UString;

import java.util.regex.PatternSyntaxException;

/**
 * Matcher which matches using a comma delimited list of expressions following wildcards syntax
 */
public final class WildcardsMatcher implements IMatcher {

  /**
   * Creates a matcher for the given comma delimited wildcards.
   * 
   * @param sWildcards the wildcards list, must not be empty
   */
  public WildcardsMatcher( String sWildcards ) throws PatternSyntaxException {
    // Input that is blank after trimming is rejected up front, so an empty list can never be
    // treated as a match.
    if( UString.isEmptyTrimmed( sWildcards ) ) {
      throw new PatternSyntaxException( "Empty wildcard", "", -1 ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // The wildcards and each tested path go through the same separator conversion, so paths
    // written with either slash compare alike.
    _matcher = new WildcardListMatcher( PathRegexpMatcher.convertSeparators( sWildcards ), "," ); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public boolean matches( String sPath ) {
    return _matcher.matches( PathRegexpMatcher.convertSeparators( sPath ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return _matcher.toString();
  }

  private final WildcardListMatcher _matcher;
}
