/*
 * Builds the DTP registry's diagnostics. One method collects the context preference values for
 * every string constant declared in IDtpConstants. The other produces a text report of the
 * connection settings, with the password anonymized, followed by each "v1" service id and its URI.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.reflect.ReflectionUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Properties;

final class DtpServiceRegistryDiagnostics {

  private DtpServiceRegistryDiagnostics() {
  }

  static Properties getServiceSettings(IParasoftServiceContext context) {
    Properties result = new Properties();
    // Keys come from the string constants of IDtpConstants; null keys and keys without a
    // preference value are omitted.
    for (String sKey : ReflectionUtil.getConstantStrings(IDtpConstants.class)) {
      if (sKey == null) {
        continue;
      }
      String sValue = context.getPreferences().getProperty(sKey);
      if (sValue != null) {
        result.setProperty(sKey, sValue);
      }
    }
    return result;
  }

  static String getDiagnosticInfo(DtpServiceRegistry service) {
    StringBuilder sb = new StringBuilder();
    IDtpPreferences prefs = service.getPreferences();
    sb.append("Connection settings: ");
    sb.append(IStringConstants.LINE_SEPARATOR);
    sb.append("    User: ").append(prefs.getUser()).append(IStringConstants.LINE_SEPARATOR);
    try {
      // If anonymizing fails, the error is logged and the password line is left out.
      String sPassword = CryptUtil.anonymize(prefs.getPassword());
      sb.append("    Password: ").append(sPassword).append(IStringConstants.LINE_SEPARATOR);
    } catch (Exception ex) {
      Logger.getLogger().error(ex);
    }
    sb.append("    Project: ").append(prefs.getProject()).append(IStringConstants.LINE_SEPARATOR);
    sb.append("    Server: ").append(prefs.getServerUrl()).append(IStringConstants.LINE_SEPARATOR);
    sb.append(IStringConstants.LINE_SEPARATOR);
    sb.append("Available services: ");
    sb.append(IStringConstants.LINE_SEPARATOR);
    try {
      // Uses the "v1" lookups, which may trigger initialize and a server read; a DtpException ends
      // the list early and is logged.
      for (String sServiceId : service.getServicesIds()) {
        URI uri = service.getServiceURI(sServiceId);
        sb.append(MessageFormat.format("    {0} : {1}", sServiceId, uri));
        sb.append(IStringConstants.LINE_SEPARATOR);
      }
    } catch (DtpException e) {
      Logger.getLogger().warn(e);
    }
    return sb.toString();
  }


}
