package com.ellelia.xtest.coverage.api.results;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IAttributedResult;

/**
 * Coverage information of one coverage type for a testable input.
 */
public interface ICoverageInfo extends IAttributedResult {

  /**
   * Returns the id of the coverage type.
   */
  public String getTypeId();

  /**
   * Returns the testable input.
   */
  public ITestableInput getInput();

}
