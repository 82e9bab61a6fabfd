package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.testassist.api.testgen.instances.IFactoryMethodChooser;
import com.ellelia.xtest.testassist.api.testgen.preconditions.ITestPreconditions;

/**
 * {@link ITestCreationRequest} keeps all configurations required to generate new TestToolkit test case.
 * It contains:
 * <ul>
 * <li>{@link ITestCreator} instance to generate the test case code</li>
 * <li>{@link ITestPreconditions} instance that contains identified test preconditions, such as constructor to call or
 * values of method params</li>
 * <li>{@link ITestCreatorConfig} instance that contains requirements on how test case code should be generated</li>
 * <li>{@link IFactoryMethodChooser} instance that tells what to do when more than one constructor for a given model
 * element is found during preconditions identification</li>
 * </ul>
 *
 */
public interface ITestCreationRequest {

  /**
   * @return test creator
   */
  ITestCreator getCreator();

  /**
   * @return test preconditions
   */
  ITestPreconditions getPreconditions();

  /**
   * @return test configuration
   */
  ITestCreatorConfig getConfig();

  /**
   * @return chooser to be used in case of choices between factory methods
   */
  IFactoryMethodChooser getFactoryMethodChooser();

}
