package com.ellelia.xtest.results.api.importer;

import java.util.Properties;

/**
 * The outcome of reading a report file.
 */
public interface IReportImportResult {

  /**
   * Returns the error message of the import, or <code>null</code> if there was no error.
   */
  public String getMessage();

  /**
   * Returns the session information read from the report.
   */
  public Properties getSessionInfo();

}
