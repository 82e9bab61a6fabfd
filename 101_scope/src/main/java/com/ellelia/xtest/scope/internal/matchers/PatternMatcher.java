package com.ellelia.xtest.scope.internal.matchers;

import com.ellelia.xtest.common.PathUtil;

/**
 * Matching against patterns
 */
public class PatternMatcher implements IMatcher {
  /**
   * The pattern to evaluate
   */
  private final String _sPattern;

  /**
   * Creates a new PatternMatcher
   * 
   * @param sPattern the pattern to match
   */
  public PatternMatcher( String sPattern ) {
    _sPattern = sPattern;
  }

  /**
   * {@inheritDoc}
   */
  public boolean matches( String sPath ) {
    // Case-sensitive matching is used only when the file system is not case-insensitive.
    return PathUtil.matchPath( _sPattern, sPath, !PathUtil.caseInsensitiveFileSystem() );
  }
}
