package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.testcases.api.ITestIdentifierService;

/**
 * SAX reader interface for reading execution violations.
 */
public interface IExecutionViolationsSAXReader extends IViolationsSAXReader {
  
  /**
   * The adapter is handed on to each execution violation reader initialized afterwards.
   */
  public void setTestIdentifierAdapter( ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter );
}
