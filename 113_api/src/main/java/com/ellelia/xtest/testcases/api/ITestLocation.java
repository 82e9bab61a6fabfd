package com.ellelia.xtest.testcases.api;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;

/**
 * Where a test or test suite is defined.
 */
public interface ITestLocation {

  /**
   * Returns the testable input that defines the test.
   */
  public ITestableInput getInput();

  /**
   * Returns the range of the test in the input, or <code>null</code>.
   */
  public ISourceRange getSourceRange();

}
