/*
 * Holds names shared by the parser and nodes: placeholder project and element names, the
 * cpptest_filename key read from test case attributes or properties, and the report's attribute
 * and tag names.
 */
package com.ellelia.xtest.cpp.scope.googletest;

public interface IGoogleTestScopeComputerConstants {

  String UNKNOWN_PROJECT = "UnknownGoogleTestProject";
  String USER_FILE_ATTRIBUTE = "cpptest_filename";
  String UNKNOWN_TEST_ELEMENT_NAME = "UnknownTestElement";

  String XML_ATTR_MESSAGE     = "message";
  String XML_ATTR_NAME        = "name";
  String XML_ATTR_VALUE       = "value"; 

  String XML_ELEMENT_TESTSUITES = "testsuites";
  String XML_ELEMENT_TESTSUITE = "testsuite";
  String XML_ELEMENT_TESTCASE = "testcase";
  String XML_ELEMENT_FAILURE   = "failure";
  String XML_ELEMENT_PROPERTIES = "properties";
  String XML_ELEMENT_PROPERTY = "property";
  String XML_ELEMENT_SKIPPED = "skipped";

}
