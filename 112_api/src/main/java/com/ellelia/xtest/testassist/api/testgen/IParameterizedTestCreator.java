package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Creator that is also a registered service; getId is its identifier and getName is its displayed
 * name.
 */
public interface IParameterizedTestCreator extends ITestCreator, IParasoftService {

  /**
   * Returns identifier of the test creator.
   */
  public String getId();

  /**
   * Returns name of the test creator.
   */
  public String getName();
  
}
