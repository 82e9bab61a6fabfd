/*
 * Holds the class name and message of an exception, which MethodCall looks up by its exception id.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

public class ExceptionInfo {

  private final String _message;
  private final String _class;

  public ExceptionInfo(String clazz, String message) {
    _class = clazz;
    _message = message;
  }
  
  public String getClassName() {
    return _class;
  }
  
  public String getMessage() {
    return _message;
  }
}
