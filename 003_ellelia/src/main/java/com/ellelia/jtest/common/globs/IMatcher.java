package com.ellelia.jtest.common.globs;

/**
 * Matches Paths with patterns.
 * 
 */
public interface IMatcher {

	/** The separator pattern is the '/' character. */
	static final char PATTERN_SEPARATOR = '/';

	/**
	 * Match type of pattern.
	 */
	public enum MatchType {
		Include,
		Exclude,
		None
	}

	/**
	 * Verifies whether path matches to any defined constraints
	 * 
	 * @param sFileNameOrPath file name or path.
	 * @return one of {@link MatchType} values.
	 */
	MatchType match( String sFileNameOrPath );

}
