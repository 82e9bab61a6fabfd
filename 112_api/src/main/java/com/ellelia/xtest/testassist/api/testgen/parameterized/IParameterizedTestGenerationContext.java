package com.ellelia.xtest.testassist.api.testgen.parameterized;

import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;

import java.util.List;

/**
 * Exposes methods to collect generated parameters.
 */
public interface IParameterizedTestGenerationContext extends ITestGenerationContext {
  /**
   * Put discovered parameters' value to current values collection.
   */
  void addParameter( TestParameter param );

  /**
   * Collection used to gather new value of parameters.
   * 
   * @see #addParameter(TestParameter)
   */
  TestParametersRow getCurrentParameters();

  /**
   * Complete collected parameters set so far.
   * 
   * @see #addParameter(TestParameter)
   */
  List<TestParametersRow> getAllParameters();

}
