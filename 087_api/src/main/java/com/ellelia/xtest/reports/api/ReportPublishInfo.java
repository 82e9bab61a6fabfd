/*
 * Bundles what a report publish needs (a reporter id, a transformer id, the report info and
 * session properties), set once by a constructor and read back through getters, with no setters.
 */
package com.ellelia.xtest.reports.api;

import java.util.Properties;

public class ReportPublishInfo {
  private String _sReporterId = null;
  private String _sTransformerId = null;
  private IReportInfo _reportInfo = null;
  private Properties _sessionProperties = null;
  
  public ReportPublishInfo(String sReporterId, IReportInfo reportInfo, Properties sessionProps) {
    // Defaults the transformer id to "xml" when the caller gives none.
    this(sReporterId, "xml", reportInfo, sessionProps);
  }
  
  public ReportPublishInfo(String sReporterId, String sTransformerId, IReportInfo reportInfo, Properties sessionProperties) {
    _sReporterId = sReporterId;
    _sTransformerId = sTransformerId;
    _reportInfo = reportInfo;
    _sessionProperties = sessionProperties;
  }

  /**
   * @return reporterId
   */
  public String getReporterId() {
    return _sReporterId;
  }

  /**
   * @return transformerId
   */
  public String getTransformerId() {
    return _sTransformerId;
  }
  
  /**
   * @return reportInfo
   */
  public IReportInfo getReportInfo() {
    return _reportInfo;
  }

  /**
   * @return session properties
   */
  public Properties getSessionParameters() {
    // Returns the same Properties object passed to the constructor, so changes to it are seen by
    // every holder.
    return _sessionProperties;
  }

}
