package com.ellelia.jtest.common.globs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AntPathMatcherHelper implements IMatcher {

	/**
	 * Returned when no include patterns are given, so every path yields None even if exclude
	 * patterns exist.
	 */
	private static final IMatcher _DISABLED_MATCHER = new IMatcher() {
		@Override
		public MatchType match( String sPath ) {
			return MatchType.None;
		}
	};

	private final Map<String, MatchType> _patternTypes = new HashMap<String, MatchType>();
	private final List<String> _aPatterns = new LinkedList<String>();
	private final Set<String> _includeFastMatching = new HashSet<String>();
	private final Set<String> _excludeFastMatching = new HashSet<String>();

	private final AntPathMatcher _matcher;

	public static IMatcher instance( List<String> aIncludes, List<String> aExcludes ) {
		if( aIncludes == null || aIncludes.isEmpty() ) {
			return _DISABLED_MATCHER;
		}
		return new AntPathMatcherHelper( aIncludes, aExcludes );
	}

	private AntPathMatcherHelper( List<String> aIncludes, List<String> aExcludes ) {
		_matcher = new AntPathMatcher( String.valueOf( IMatcher.PATTERN_SEPARATOR ) );
		init( removeEmptyPatterns( aIncludes ), removeEmptyPatterns( aExcludes ) );
	}

	private void init( List<String> aIncludes, List<String> aExcludes ) {
		boolean fastMatchingEnabled = isFastMatchingPossible( aIncludes, aExcludes );
		initPatterns( aIncludes, MatchType.Include, fastMatchingEnabled );
		initPatterns( aExcludes, MatchType.Exclude, fastMatchingEnabled );
	}

	private List<String> removeEmptyPatterns( List<String> aList ) {
		if( aList == null ) {
			return new ArrayList<String>();
		}
		List<String> result = new ArrayList<String>( aList.size() );
		for( String pattern : aList ) {
			// Patterns that are blank after trimming are dropped, but kept patterns are stored
			// untrimmed, so surrounding spaces still take part in matching.
			if( !StringUtils.isEmpty( pattern.trim() ) ) {
				result.add( pattern );
			}
		}
		return result;
	}

	protected boolean isFastMatchingEnabled() {
		return !( _includeFastMatching.isEmpty() && _excludeFastMatching.isEmpty() );
	}

	@Override
	public MatchType match( String sFileNameOrPath ) {
		String sPath = extractPackage( sFileNameOrPath );
		// Exclude is checked first, so a package in both sets is excluded; only the exact package
		// hits, e.g. x/y/z/A.class yields x/y/z/, which does not match x/y/.
		if( _excludeFastMatching.contains( sPath ) ) {
			return MatchType.Exclude;
		} else if( _includeFastMatching.contains( sPath ) ) {
			return MatchType.Include;
		}

		Comparator<String> comparator = _matcher.getPatternComparator( sFileNameOrPath );
		// The shared list is re-sorted in place on each call, so the order left by one path
		// carries into the next; the first match in this order decides the result.
		Collections.sort( _aPatterns, comparator );
		for( String pattern : _aPatterns ) {
			if( _matcher.match( pattern, sFileNameOrPath ) ) {
				return _patternTypes.get( pattern );
			}
		}
		return MatchType.None;
	}

	private void initPatterns( List<String> aPatterns, MatchType type, boolean fastMatchingEnabled ) {
		if( aPatterns == null ) {
			return;
		}
		for( String pattern : aPatterns ) {
			if( fastMatchingEnabled && isSimplePackagePattern( pattern ) ) {
				if( type == MatchType.Include ) {
					_includeFastMatching.add( pattern.substring( 0, pattern.length() - 1 ) );
				} else {
					_excludeFastMatching.add( pattern.substring( 0, pattern.length() - 1 ) );
				}
			} else {
				// A pattern given as both include and exclude keeps one map entry, Exclude,
				// because excludes are added after includes, while the list holds it twice.
				_patternTypes.put( pattern, type );
				_aPatterns.add( pattern );
			}
		}
	}

	private boolean isFastMatchingPossible( List<String> aIncludes, List<String> aExcludes ) {
		// fast matching is possible IF AND ONLY IF all patterns are simple package patterns, 
		// i.e. in form <package>/*, e.g. x/y/z/*, or double asterisk patterns (** or <path>/**)
		if( isFastMatchingPossible( aIncludes ) && isFastMatchingPossible( aExcludes ) ) {
			return true;
		}
		return false;
	}

	private boolean isFastMatchingPossible( List<String> aPatterns ) {
		for( String pattern : aPatterns ) {
			if( !isSimplePackagePattern( pattern ) && !isDoubleAsterisk( pattern ) ) {
				return false;
			}
		}
		return true;
	}

	private String extractPackage( String sPath ) {
		int last = sPath.lastIndexOf( IMatcher.PATTERN_SEPARATOR );
		// Only .class paths containing a slash are cut to the directory plus trailing slash, e.g.
		// x/y/A.class becomes x/y/; A.class or x/y/A.java stay whole.
		if( sPath.endsWith( ".class" ) && last >= 0 ) { //$NON-NLS-1$
			sPath = sPath.substring( 0, sPath.lastIndexOf( IMatcher.PATTERN_SEPARATOR ) + 1 );
		}
		return sPath;
	}

	private static boolean isSimplePackagePattern( String pattern ) {
		if( pattern.length() > 1 && pattern.indexOf( '*' ) == pattern.length() - 1 && pattern.endsWith( "/*" ) ) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	private static boolean isDoubleAsterisk( String pattern ) {
		if( pattern.length() == 2 && pattern.endsWith( "**" ) ) {
			return true;
		}
		if( pattern.length() > 2 && pattern.indexOf( '*' ) == pattern.length() - 2 && pattern.endsWith( "/**" ) ) {
			return true;
		}
		return false;
	}

}
