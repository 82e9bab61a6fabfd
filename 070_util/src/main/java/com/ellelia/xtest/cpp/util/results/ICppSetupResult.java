package com.ellelia.xtest.cpp.util.results;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.ISetupResult;

/**
 * Interface for extended setup results in C++test, which support 
 * multiple errors and different types.
 */
public interface ICppSetupResult extends ISetupResult
{
  /**
   * Provides {@link ITestableInput} for this setup result.
   * @return input to which this setup result is associated. 
   * Null if provided information is about whole test analysis
   */
  public ITestableInput getTestable();
}
