package com.ellelia.xtest.coverage.internal.storage;

import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;

/**
 * Interface class provides access to data used during storage export run.
 *
 */
public interface ICoverageExportInfo {

  /**
   * @return coverage report version
   */
  public String getReportVersion();

  /**
   * @return event writer for coverage exporting.
   */
  public XMLEventWriter getEventWriter();

  /**
   * @return event factory for coverage exporting.
   */
  public XMLEventFactory getEventFactory();

  /**
   * Method returns reference to test case in coverage test report.
   * @param testCaseId - test case ID
   * @return String
   */
  public String getTestRef(TestCaseIdentifier testCaseId);
}
