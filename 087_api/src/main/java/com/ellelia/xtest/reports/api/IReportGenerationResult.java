package com.ellelia.xtest.reports.api;

/**
 * Represents result of report generation.
 */
public interface IReportGenerationResult extends IReportInfo {

  /**
   * Returns list of developers that can be used to get reports
   * for individual developers.
   * @return List of available developers.
   */
  public String[] getDevelopers();

  /**
   * Returns generated report for a given developer.
   * @param developer Developer to get report for.
   * @return Report for the developer.
   */
  public IReportInfo getDeveloperReport( String developer );
}
