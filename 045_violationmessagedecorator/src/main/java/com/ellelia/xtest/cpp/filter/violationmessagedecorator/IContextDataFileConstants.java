/*
 * Keywords that open each record in a context data file.
 */
package com.ellelia.xtest.cpp.filter.violationmessagedecorator;

public interface IContextDataFileConstants {
  
  String FILE = "FILE";
  String FUNCTION = "FUNCTION";
  String TYPE = "TYPE";

}
