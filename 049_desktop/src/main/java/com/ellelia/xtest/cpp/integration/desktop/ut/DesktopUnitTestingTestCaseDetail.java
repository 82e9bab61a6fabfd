/*
 * Immutable test case detail made of a message and a type; its severity is always Normal, whatever
 * type is passed in.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut;

import com.ellelia.xtest.testcases.api.ITestCaseDetail;

/**
 * Represents desktop unit testing provider test case detail
 *
 */
public class DesktopUnitTestingTestCaseDetail implements ITestCaseDetail {

  public DesktopUnitTestingTestCaseDetail(String sMessage, Type type) {
    _sMessage = sMessage;
    _type = type;
  }
  
  @Override
  public String getMessage() {
    return _sMessage;
  }


  @Override
  public Severity getSeverity() {
    return ITestCaseDetail.Severity.Normal;
  }

  @Override
  public Type getType() {
    return _type;
  }
  
  //
  // PRIVATE
  //
  private final String _sMessage;
 private final Type _type;

}
