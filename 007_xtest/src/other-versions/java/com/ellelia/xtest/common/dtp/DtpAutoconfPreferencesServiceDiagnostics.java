/*
 * Builds diagnostic output for the autoconfiguration service: a copy of the context's preferences,
 * and a sorted listing of the settings fetched from DTP. In both, values of keys that
 * ISystemService marks as sensitive go through CryptUtil.anonymize.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.preference.api.localsettings.LocalSettings;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

final class DtpAutoconfPreferencesServiceDiagnostics {

  private DtpAutoconfPreferencesServiceDiagnostics() {}

  /**
   * Copies each preference, casting keys and values to String and anonymizing sensitive values.
   */
  static Properties getServiceSettings( IParasoftServiceContext context ) {
    Properties result = new Properties();
    ISystemService service = ServiceUtil.getService( ISystemService.class, context );
    context.getPreferences().forEach( ( key, value ) -> {
      String sKey = (String)key;
      String sValue = (String)value;
      if (service.isSensitiveSetting( sKey )) {
        sValue = CryptUtil.anonymize( sValue );
      }
      result.setProperty( sKey, sValue );
    } );
    return result;
  }

  /**
   * Returns a short notice when autoconfiguration is off or no settings can be read; otherwise one
   * indented "key=value" line per setting. The empty console keeps console output quiet, though
   * the call may read from DTP or use the cache.
   */
  static String getDiagnosticInfo( DtpAutoconfPreferencesService service, IParasoftServiceContext context ) {
    if (!DtpAutoconfPreferencesService.isAutoconfEnabled( context )) {
      return "DTP autoconfiguration is not enabled.";
    }
    LocalSettings settings = service.getAutoconfPreferences( context, EmptyConsole.getInstance() );
    if (settings == null) {
      return "DTP local settings are not available.";
    }
    ISystemService systemService = ServiceUtil.getService( ISystemService.class, context );
    List<String> entries = new ArrayList<>( settings.size() );
    for (Object key : settings.keySet()) {
      String sKey = (String)key;
      String sValue = settings.getProperty( sKey );
      if (systemService.isSensitiveSetting( sKey )) {
        sValue = CryptUtil.anonymize( sValue );
      }
      entries.add( new StringBuilder( "    " ).append( sKey ).append( '=' ).append( sValue ).toString() );
    }
    // Sorting the formatted lines orders them by key, since every line starts with the same
    // indent.
    Collections.sort( entries );
    StringBuilder sb = new StringBuilder();
    sb.append( "Settings from DTP:" ).append( IStringConstants.LINE_SEPARATOR );
    for (String entry : entries) {
      sb.append( entry ).append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }

}
