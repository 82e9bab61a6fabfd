package com.ellelia.xtest.cpp.coverage.map;

/**
 * Define a span of source code in terms of two source locations ({@link com.ellelia.xtest.cpp.coverage.map.SourceLocation})
 */
public class SourceRange {

	private SourceLocation _begin = null;
	private SourceLocation _end = null;
	public SourceRange(SourceLocation begin, SourceLocation end) {
		_begin = begin;
		_end = end;
	}
	public SourceLocation getBeginLocation() {
		return _begin;
	}
	public SourceLocation getEndLocation() {
		return _end;
	}

	/**
	 * Perform comparison between two SourceRanges
	 * @param other SourceRange to compare with.
	 * @return relative order of locations, if locations are comparable, -1 otherwise (locations correspond to different files) 
	 * 			Always returns {@link com.ellelia.xtest.cpp.coverage.map.SourceLocation}._COMPARE_SAME if both ranges are the same
	 */
	public int compare(SourceRange other) {
		// The end locations are compared only when the begin locations are the same, so a range
		// with an earlier begin sorts first whatever its end.
		int result = getBeginLocation().compare(other.getBeginLocation());
		if (result == SourceLocation._COMPARE_SAME) {
			result = getEndLocation().compare(other.getEndLocation());
		}
		return result;
	}
	@Override
	public String toString() {
		return "Range: " + _begin + ":" + _end;
	}
}
