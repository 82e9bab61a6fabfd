/*
 * Carries the reporter ID, transformer ID and session properties that a report publisher receives;
 * each is stored in a final field by a constructor and read back through a getter.
 */
package com.ellelia.xtest.reports.api;

import java.util.Properties;

/**
 * Class containing information relevant to publishing reports      
 *
 */
public class ReportPublishConfig {
  private final String _sReporterId;
  private final String _sTransformerId;
  private final Properties _sessionProperties;

  public ReportPublishConfig( String sReporterId, Properties sessionProperties ) {
    // Without a transformer ID, "xml" is used, which matches the XML transformer ID constant.
    this( sReporterId, "xml", sessionProperties );
  }

  public ReportPublishConfig( String sReporterId, String sTransformerId, Properties sessionProperties ) {
    _sReporterId = sReporterId;
    _sTransformerId = sTransformerId;
    _sessionProperties = sessionProperties;
  }

  public String getReporterId() {
    return _sReporterId;
  }

  public String getTransformerId() {
    return _sTransformerId;
  }
  
  public Properties getSessionParameters() {
    return _sessionProperties;
  }
}
