package com.ellelia.jtest.controller.internal.filters;

import com.ellelia.jtest.common.globs.AntPathMatcher;
import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides support to test paths with the given patterns. Paths are first checked for a prefix
 * match with the basic patterns, then tested by the AntPathMatcher utility. Every pattern is kept
 * in both an absolute form (starting with '/') and a relative form (without the leading '/').
 */
class StandardMatcher implements IMatcher
  {
  private final AntPathMatcher _matcher = new AntPathMatcher();

  private final List<String> _basicPatterns = new ArrayList<>();
  private final List<String> _absolutePatterns = new ArrayList<>();
  private final List<String> _relativePatterns = new ArrayList<>();

  /**
   * Adds pattern to matcher. A pattern not ending with {@code /} also matches paths starting with
   * the pattern followed by {@code /} or, unless it already ends with {@code .}, by {@code .}.
   *
   * @param sPattern the pattern
   */
  @Override
  public void addPattern( String sPattern )
    {
    // Blank or whitespace-only patterns are dropped with a warning, so they never reach any
    // pattern list.
    if( UString.isEmptyTrimmed( sPattern ) )
      {
      Logger.getLogger().warn( "Matcher received empty pattern." );
      return;
      }
    if( sPattern.endsWith( "/" ) )
      {
      _basicPatterns.add( sPattern );
      }
    else
      {
      // The added '/' and '.' forms let "com/foo" prefix-match "com/foo/Bar" and "com/foo.bar" but
      // not "com/foobar".
      _basicPatterns.add( sPattern + '/' );
      if( !sPattern.endsWith( "." ) )
        {
        _basicPatterns.add( sPattern + "." );
        }
      }
    // Each pattern is stored in both forms so a path is always tested against patterns with the
    // same leading-'/' style, e.g. "/a/b" also yields "a/b".
    if( sPattern.startsWith( "/" ) )
      {
      _absolutePatterns.add( sPattern );
      _relativePatterns.add( sPattern.substring( 1 ) );
      }
    else
      {
      _relativePatterns.add( sPattern );
      _absolutePatterns.add( '/' + sPattern );
      }
    }

  @Override
  public boolean matches( String sPath )
    {
    if( UString.isEmptyTrimmed( sPath ) )
      {
      return false;
      }
    // The plain prefix check runs first and decides without the glob matcher when it hits.
    if( matchesBasicPatterns( sPath ) )
      {
      return true;
      }
    // A path starting with '/' is only tested against absolute patterns, any other path only
    // against relative ones.
    if( sPath.startsWith( "/" ) )
      {
      return matchesWithSeparator( sPath );
      }
    return matchesWithoutSeparator( sPath );
    }

  private boolean matches( List<String> patterns, String sPath )
    {
    for( String sPattern : patterns )
      {
      if( _matcher.match( sPattern, sPath ) )
        {
        return true;
        }
      }
    return false;
    }

  private boolean matchesBasicPatterns( String sPath )
    {
    for( String pattern : _basicPatterns )
      {
      // Prefix test, not a glob: wildcards in basic patterns are compared literally here.
      if( sPath.indexOf( pattern ) == 0 )
        {
        return true;
        }
      }
    return false;
    }

  private boolean matchesWithoutSeparator( String sPath )
    {
    return matches( _relativePatterns, sPath );
    }

  private boolean matchesWithSeparator( String sPath )
    {
    return matches( _absolutePatterns, sPath );
    }

  public static StandardMatcher getInstance()
    {
    return new StandardMatcher();
    }

  }
