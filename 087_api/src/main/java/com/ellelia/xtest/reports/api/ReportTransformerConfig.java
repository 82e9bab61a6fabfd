/*
 * Holds the output directory, report name, report type and session parameters for one report
 * transformation; the single constructor stores them in final fields, and getters return them
 * unchanged.
 */
package com.ellelia.xtest.reports.api;

import java.util.Properties;

/**
 * Configuration for report transformation.
 */
public class ReportTransformerConfig {

  private final String    sReportOutputDir;
  private final String    reportName;
  private final ReportType  reportType;
  private final Properties sessionParams;

  /**
   * No argument is checked, so a null passed here is stored and later returned as null.
   */
  public ReportTransformerConfig( String sReportOutputDir, String reportName,
                                  ReportType reportType, Properties sessionParams )
  {
    this.sReportOutputDir = sReportOutputDir;
    this.reportName = reportName;
    this.reportType = reportType;
    this.sessionParams = sessionParams;
  }

  public String getsReportOutputDir() {
    return sReportOutputDir;
  }

  public String getReportName() {
    return reportName;
  }

  public ReportType getReportType() {
    return reportType;
  }

  public Properties getSessionParams() {
    return sessionParams;
  }
}
