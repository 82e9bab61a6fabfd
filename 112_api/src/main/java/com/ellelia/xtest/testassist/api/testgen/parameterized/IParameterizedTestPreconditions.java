package com.ellelia.xtest.testassist.api.testgen.parameterized;

import com.ellelia.xtest.testassist.api.testgen.preconditions.ITestPreconditions;

/**
 * Preconditions for parameterized tests, adding where parameter values come from and which driver
 * produces data sets.
 */
public interface IParameterizedTestPreconditions extends ITestPreconditions {
  /**
   * Whether parameters from the method signature are used as test parameters.
   */
  public boolean useParametersFromSignature();

  /**
   * ID of the test parameters driver to use.
   */
  public String getParametersDriverId();

}
