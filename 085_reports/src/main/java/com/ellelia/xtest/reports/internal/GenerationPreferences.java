/*
 * Holds the mail settings, report parameters, report settings and session data given at
 * construction and returns each through a getter; the fields are final, so none can be replaced
 * afterwards.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.mail.MailSettings;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.SessionData;

import java.util.Properties;

class GenerationPreferences {
  private final MailSettings _mailSettings;
  private final Properties _reportParams;
  private final ReportSettings _reportSettings;
  private final SessionData _sessionData;

  public GenerationPreferences(
    MailSettings mailSettings,
    Properties reportParams,
    ReportSettings reportSettings,
    SessionData sessionData
  ) {
    // No argument is checked, so a null is stored and later returned as is.
    _mailSettings = mailSettings;
    _reportParams = reportParams;
    _reportSettings = reportSettings;
    _sessionData = sessionData;
  }

  /**
   * Returns the very Properties object passed in as reportParams, so entries a caller changes are
   * seen by every later reader.
   */
  public Properties getTransformationProperties() {
    return _reportParams;
  }

  public MailSettings getMailSettings() {
    return _mailSettings;
  }

  public SessionData getSessionData() {
    return _sessionData;
  }

  public ReportSettings getReportSettings() {
    return _reportSettings;
  }
}
