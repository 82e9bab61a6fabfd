package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.info.ITestCaseInfo;
import com.ellelia.xtest.results.xapi.ILegacyResult;

/**
 * Base interface for execution results.
 */
public interface IBaseExecutionResult extends ILegacyResult, ITestCaseInfo {
  
  /**
   * Returns a string containing the test parameters and their values.
   */
  public String getTestParameters(); 
  
  /**
   * Returns the unique test case identifier.
   */
  public String getUniqueTestCaseId();
  
}
