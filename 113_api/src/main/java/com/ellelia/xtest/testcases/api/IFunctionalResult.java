package com.ellelia.xtest.testcases.api;

import com.ellelia.xtest.results.api.IEnvironment;
import com.ellelia.xtest.results.api.IFunctionalOutput;
import com.ellelia.xtest.results.api.IScreenshotDetails;

import java.util.List;

/**
 * The result of running a functional test.
 */
public interface IFunctionalResult extends IExecutionResult {

  /**
   * Returns the environment the test ran in, or <code>null</code>.
   */
  public IEnvironment getEnvironment();

  /**
   * Returns the outputs of the test, or <code>null</code>.
   */
  public List<IFunctionalOutput> getOutputs();

  /**
   * Returns the screenshot taken by the test, or <code>null</code>.
   */
  public IScreenshotDetails getScreenshotDetails();

  /**
   * Returns whether the test ran a penetration testing tool.
   */
  public boolean isPentestToolRun();

  /**
   * Returns whether the test ran an accessibility checking tool.
   */
  public boolean isAxeToolRun();

}
