package com.ellelia.xtest.coverage.api;

import com.ellelia.xtest.common.api.ISourceRange;

/**
 * Marks a source range with its coverage status.
 */
public interface ICoverageMarker {

  /**
   * Coverage status of a marked range.
   */
  public enum CoverageStatus {
    /**
     * The declaration order defines ordinal() and compareTo(); reordering changes both.
     */
    Covered, HalfCovered, NotCovered
  }

  /**
   * Returns the marked range.
   */
  public ISourceRange getSourceRange();

  /**
   * Returns the coverage status of the range.
   */
  public CoverageStatus getStatus();

}
