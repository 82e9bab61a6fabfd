package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.testassist.api.testgen.assertions.IAssertionsGenerator;
import com.ellelia.xtest.testassist.api.testgen.instances.IInstanceGenerator;
import com.ellelia.xtest.testassist.api.testgen.mock.IMockGenerator;

/**
 * Class instances setup.
 */
public interface ITestCreatorConfig
{
  /**
   * Returns configuration of instance generation.
   */
  public IInstanceGenerator getInstanceGenerator();
  
  /**
   * Returns configuration of mock object generation.
   */
  public IMockGenerator getMockGenerator();
  
  /**
   * Returns configuration of assertions generation.
   */
  public IAssertionsGenerator getAssertionsGenerator();
}
