package com.ellelia.xtest.coverage;

import java.util.Properties;

/**
 * Allows for matching coverage source locations.
 */
public interface ICoverageLocationMatcher {

  /**
   * Returns the result of location matching.
   * @param location the location to match
   * @return result of location matching
   */
  MatchResult findMatchingLocation(Properties location);

  /**
   * Represents result of {@link ICoverageLocationMatcher#findMatchingLocation(Properties)}
   */
  class MatchResult {
    /**
     * Null when no cross-kind match was found.
     */
    private final String _sMatchedRef;
    /**
     * Only ever true together with a non-null reference when produced by DefaultLocationMatcher.
     */
    private final boolean _bOverride;

    /**
     * Constructor.
     * @param sOrigRef matched location reference
     * @param bOverride {@code true} if attached metadata file item with regular location should be
     *            overridden by one with location originated from static coverage data, {@code false}
     *            otherwise
     */
    public MatchResult(String sOrigRef, boolean bOverride) {
      _sMatchedRef = sOrigRef;
      _bOverride = bOverride;
    }

    /**
     * @return matched location reference
     */
    public String getMatchedLocationRef() {
      return _sMatchedRef;
    }

    /**
     * @return {@code true} if attached metadata file item with regular location should
     * be overridden by one with location originated from static coverage data, {@code false}
     * otherwise
     */
    public boolean shouldOverride() {
      return _bOverride;
    }
  }
}
