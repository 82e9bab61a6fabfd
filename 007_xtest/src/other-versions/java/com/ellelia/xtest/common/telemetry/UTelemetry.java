/*
 * Static helpers that look up the ITelemetryReporter service for a context and forward events and
 * state queries to it. When no reporter is registered, events are only logged with a warning and
 * the boolean queries return false. setTelemetryProperties copies the reporter's enabled flag and
 * identifiers into a Properties object, and isTrialLicenseActive checks the current licenses of
 * providers whose controller id is in a fixed list.
 */
package com.ellelia.xtest.common.telemetry;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.telemetry.ITelemetryReporter;
import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseInfo;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class UTelemetry {

  public static void reportEvent(String eventName, IParasoftServiceContext context) {
    reportEvent(new TelemetryEvent(eventName), context);
  }

  public static void reportEvent(TelemetryEvent event, IParasoftServiceContext context) {
    Logger.getLogger().debug("Telemetry event: " + event.getName());
    ITelemetryReporter telemetryReporter = ServiceUtil.getService(ITelemetryReporter.class, context);
    if (telemetryReporter != null) {
      telemetryReporter.reportEvent(event);
    } else {
      Logger.getLogger().warn("Missing ITelemetryReporter service");
    }
  }

  public static void reportPreferencesOpenPressedEvent(IParasoftServiceContext context) {
    reportEvent("xtest.preferences.open.pressed", context);
  }

  /**
   * Records which view was shown under the xtest.view.show.name property.
   */
  public static void reportViewShowPressedEvent(IParasoftServiceContext context, String viewId) {
    TelemetryEvent event = new TelemetryEvent("xtest.view.show.pressed");
    event.addProperty("xtest.view.show.name", viewId);
    reportEvent(event, context);
  }

  /**
   * Sends the report type's typeName as the xtest.report.type property.
   */
  public static void reportReportDtpPublishDataEvent(IParasoftServiceContext context,
      ITelemetryConstants.ReportType reportType) {
    TelemetryEvent event = new TelemetryEvent("xtest.report.dtp.publish.data");
    event.addProperty("xtest.report.type", reportType.typeName);
    reportEvent(event, context);
  }

  /**
   * Looks up the reporter and discards it; any effect comes from the service lookup itself.
   */
  public static void initialize(IParasoftServiceContext context) {
    ServiceUtil.getService(ITelemetryReporter.class, context);
  }

  public static boolean isEnabled(IParasoftServiceContext context) {
    ITelemetryReporter telemetryReporter = ServiceUtil.getService(ITelemetryReporter.class, context);
    if (telemetryReporter != null) {
      return telemetryReporter.isEnabled();
    }
    return false;
  }

  public static boolean canBeEnabled(IParasoftServiceContext context) {
    ITelemetryReporter telemetryReporter = ServiceUtil.getService(ITelemetryReporter.class, context);
    if (telemetryReporter != null) {
      return telemetryReporter.canBeEnabled();
    }
    return false;
  }

  /**
   * Acts only when the registered reporter is this concrete TelemetryReporter. The enabled flag is
   * always written; the user, session and company ids are written only when enabled, and the
   * company name is stored encrypted and skipped when unknown.
   */
  public static void setTelemetryProperties(IParasoftServiceContext context, Properties prefs) {
    ITelemetryReporter telemetryReporterInterface = ServiceUtil.getService(ITelemetryReporter.class, context);
    if (telemetryReporterInterface instanceof TelemetryReporter) {
      TelemetryReporter telemetryReporter = (TelemetryReporter) telemetryReporterInterface;

      boolean isTelemetryEnabled = telemetryReporter.isEnabled();
      prefs.setProperty("usage.reporting.enabled", String.valueOf(isTelemetryEnabled));

      if (isTelemetryEnabled) {
        prefs.setProperty("usage.reporting.user.id", telemetryReporter.getUserId());
        prefs
            .setProperty("usage.reporting.session.id", telemetryReporter.getSessionId());
        String companyName = telemetryReporter.getCompanyName();
        if (companyName != null) {
          prefs.setProperty("usage.reporting.company.id",
              CryptUtil.encryptPassword(companyName));
        }
      }

    }
  }

  /**
   * Returns true at the first provider whose controller id is in the list and whose current
   * license is a trial. It returns false when there is no license service, no providers, or no
   * match.
   */
  public static boolean isTrialLicenseActive(IParasoftServiceContext context) {
    final ILicenseService licenseService = ServiceUtil.getLicenseService(context);
    if (licenseService != null) {
      final ILicenseDefinitionProvider[] providers = licenseService.getDefinitionProviders();
      if (UArrays.isEmpty(providers)) {
        Logger.getLogger().debug("There are no registered license definition providers.");
        return false;
      }
      for (ILicenseDefinitionProvider provider : providers) {
        String controllerId = provider.getLicenseDefinition().getControllerId();
        if (enforceTelemetry(controllerId)) {
          ILicenseInfo licenseInfo = licenseService.getCurrentLicense(controllerId);
          if (licenseInfo.isTrial()) {
            return true;
          }
        }
      }
    } else {
      Logger.getLogger().warn("License service was null.");
    }
    return false;
  }
  
  public static boolean enforceTelemetry(String controllerId) {
    return _trialControllerIds.contains(controllerId);
  }
  
  /**
   * Holds the controller ids that enforceTelemetry accepts; the check is an exact, case-sensitive
   * match, and only "jtest" is listed.
   */
  private static List<String> _trialControllerIds = new ArrayList<String>(Arrays.asList("jtest"));
}
