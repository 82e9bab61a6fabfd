package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;

/**
 * The place of a result: a testable input and a range in it.
 */
public interface IResultLocation {

  /**
   * Returns the testable input of this location.
   */
  public ITestableInput getTestableInput();

  /**
   * Returns the range in the testable input, or <code>null</code> for the whole input.
   */
  public ISourceRange getSourceRange();

}
