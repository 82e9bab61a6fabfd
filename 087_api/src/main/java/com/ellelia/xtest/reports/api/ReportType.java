/*
 * Enumerates two report types whose toString returns a lowercase label rather than the constant
 * name, so DISK_REPORT prints as disk_report.
 */
package com.ellelia.xtest.reports.api;

/**
 * Type of the generated report.
 */
public enum ReportType {
  
  DISK_REPORT( "disk_report" ), EMAIL_REPORT( "email_report" );
  
  private final String sReportType;
  
  private final static String DISKREPORT  = "disk_report";
  private final static String EMAILREPORT = "email_report";
 
  ReportType( String sReportType ) {
    this.sReportType = sReportType;
  }

  @Override
  public String toString() {
    return this.sReportType;
  }
}
