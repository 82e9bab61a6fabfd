/*
 * Reports AuthorshipService state for tracing and debugging. getServiceSettings picks out of the
 * context's preferences only the properties whose keys the service's local settings provider
 * declares. getDiagnosticInfo writes one line per known authorship computer, saying whether that
 * computer is in the service's list of enabled computers.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

/**
 * Utilities for {@link AuthorshipService} class.
 */
final class AuthorshipServiceDiagnostics{

  //---------------------------------------------------------------------------
  // Main
  //---------------------------------------------------------------------------

  /**
   * Utilities class.
   */
  private AuthorshipServiceDiagnostics()
  {
    // do nothing
  }

  /**
   * Gets the authorship settings specific to the given service.
   */
  static Properties getServiceSettings(AuthorshipService service, IParasoftServiceContext context)
  {
    Properties result = new Properties();

    // The service's preferences decide which keys are gathered, and the context's preferences
    // supply the values, so the two sources must hold the same key names.
    AuthorshipPreferences prefs = service.getPreferences();
    ILocalSettingsProvider lsProvider = prefs.getLocalSettingsProvider();
    List<LocalSettingsKey> keys = lsProvider.getKeys();
    for(LocalSettingsKey key : keys) {
      String sKey = key.getLocalsettingsKey();
      String sValue = context.getPreferences().getProperty(sKey);
      // A key with no value in the context's preferences is left out, so the result holds only
      // settings that are actually set and is empty when none are.
      if(sValue != null) {
        result.setProperty(sKey, sValue);
      }
    }

    return result;
  }

  /**
   * Information useful for the tracing and debugging.
   */
  static String getDiagnosticInfo(AuthorshipService service)
  {
    StringBuilder sb = new StringBuilder();

    IAuthorshipComputer[] allComputers = service.getAuthorshipComputers();
    // The enabled computers are a subset chosen in preferences, so a computer that is listed but
    // not enabled still appears in the output, marked false.
    IAuthorshipComputer[] enabledComputers = service.getPreferences().getEnabledComputers();
    
    sb.append("Authorship computers:");
    sb.append(IStringConstants.LINE_SEPARATOR);
    for(IAuthorshipComputer computer : allComputers) {
      sb.append(toString(computer, UArrays.contains(enabledComputers, computer)));
      sb.append(IStringConstants.LINE_SEPARATOR);
    }

    return sb.toString();
  }

  /**
   * Converts the singe computer to the diagnostic string.
   */
  private static String toString(IAuthorshipComputer computer, boolean bEnabled)
  {
    // Indents the line by four spaces, so a disabled computer of class a.b.Computer gives "
    // a.b.Computer isEnabled=false".
    return MessageFormat.format("    {0} isEnabled={1}", computer.getClass().getName(), bEnabled); //$NON-NLS-1$
  }
}
