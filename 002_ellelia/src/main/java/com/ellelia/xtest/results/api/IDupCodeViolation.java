package com.ellelia.xtest.results.api;

/**
 * A violation that reports duplicated code; every copy of the code is one path element.
 */
public interface IDupCodeViolation extends IViolation {

  /**
   * Returns the locations of the duplicated code.
   */
  public IPathElement[] getPathElements();

}
