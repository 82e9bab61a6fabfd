package com.ellelia.xtest.testassist.api;

/**
 * Base class for testassist model input data objects.
 */
public abstract class TestAssistInputData {

  /** 
   * Creates the object.   
   */
  protected TestAssistInputData() {}
}
