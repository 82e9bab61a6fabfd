/*
 * Adds the testable input a setup result concerns to the plain SetupResult, whose constructor
 * receives the message, severity, type and single error; getTestable returns exactly the input
 * passed in, and a null input marks a result covering the whole analysis.
 */
package com.ellelia.xtest.cpp.util.results;

import com.ellelia.xtest.common.api.ITestableInput;

/**
 * An implementation of an error/warning to be stored in results.
 */
public class CppSetupResult extends SetupResult implements ICppSetupResult
{
  /*-------------------------------------------------------------------------*/
  
  private ITestableInput _testable = null;
  
  /*-------------------------------------------------------------------------*/
 
  public CppSetupResult( String sMessage, int severity, String sType,
    String sError, ITestableInput testable)
  {
    super( sMessage, severity, sType, sError);
    _testable = testable;
  }
  
  /*-------------------------------------------------------------------------*/

  @Override
  public ITestableInput getTestable()
  {
    return _testable;
  }
}
