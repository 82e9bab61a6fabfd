package com.ellelia.xtest.reports;

import java.net.URL;

/**
 * An interface used to access the results of a report generation operation.
 */
public interface IReportResult{

  /**
   * Returns the generated report, if available; null otherwise
   */
  URL getGeneratedReport();

  /**
   * Returns the generated physical report, e.g. XML plain report or XML violations information,
   * associated with the generated report, if available; null otherwise
   *
   * @return The URL of the generated physical report, if it has not been deleted.
   */
  URL getGeneratedXMLReport();

}
