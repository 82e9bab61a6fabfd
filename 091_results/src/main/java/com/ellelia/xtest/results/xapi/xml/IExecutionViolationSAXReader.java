package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.testcases.api.ITestIdentifierService;

/**
 * SAX reader interface for reading execution violations.
 */
public interface IExecutionViolationSAXReader extends IViolationSAXReader {
  
  /**
   * The owning violations reader calls this when it initializes this reader.
   */
  public void setTestIdentifierAdapter( ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter );

}
