package com.ellelia.xtest.testassist.api.testgen.parameterized;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.testgen.ITestCreator;

/**
 * Implemented by framework providers to create parameterized tests.
 */

public interface IParameterizedTestCreator extends ITestCreator, IParasoftService {

  /**
   * Id of the test creator.
   */
  public String getId();

  /**
   * User friendly name of the test creator.
   */
  public String getName();

  /**
   * Return new instance of test parameters driver.
   */
  public ITestParametersDriver newTestParametersDriver(IModelMethod method, String driverId);
}
