package com.ellelia.xtest.reports.api;

import java.io.File;

/**
 * Represents information on report generated.
 */
public interface IReportInfo {

  /**
   * Returns a file that represents generated report.
   * @return File of the report.
   */
  public File getReportFile();
  
  /**
   * Returns a list of additional files that were created with the report
   * @return List of additional files relevant to the report
   */
  public File[] getAdditionalFiles();
}
