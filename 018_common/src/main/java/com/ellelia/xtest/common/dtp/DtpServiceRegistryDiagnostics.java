/*
 * Builds diagnostic output for the DTP service registry: the DTP preference values that are
 * actually set, and a text report of the connection settings and the services the registry
 * resolves. getDiagnosticInfo calls getServicesIds and then getServiceURI for each id, both for
 * version v1, so building the report can trigger registry initialization and a request to the
 * server.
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

  private DtpServiceRegistryDiagnostics() {}

  static Properties getServiceSettings( IParasoftServiceContext context ) {

    Properties result = new Properties();

    // fetch all property keys used by DTP
    for( String sKey : ReflectionUtil.getConstantStrings( IDtpConstants.class ) ) {
      if( sKey == null ) {
        continue;
      }
      // Only keys that have a value are copied, so unset keys are left out of the result rather
      // than stored as empty strings.
      String sValue = context.getPreferences().getProperty( sKey );
      if( sValue != null ) {
        result.setProperty( sKey, sValue );
      }
    }

    return result;
  }

  static String getDiagnosticInfo( DtpServiceRegistry service ) {

    StringBuilder sb = new StringBuilder();
    IDtpPreferences prefs = service.getPreferences();

    sb.append( "Connection settings: " );
    sb.append( IStringConstants.LINE_SEPARATOR );
    sb.append( "    User: " ).append( prefs.getUser() ).append( IStringConstants.LINE_SEPARATOR );

    // The password is passed through CryptUtil.anonymize instead of being appended as stored.
    String sPassword = CryptUtil.anonymize( prefs.getPassword() );
    sb.append( "    Password: " ).append( sPassword ).append( IStringConstants.LINE_SEPARATOR );
    sb.append( "    Project: " ).append( prefs.getProject() ).append( IStringConstants.LINE_SEPARATOR );
    sb.append( "    Server: " ).append( prefs.getServerUrl() ).append( IStringConstants.LINE_SEPARATOR );

    sb.append( IStringConstants.LINE_SEPARATOR );
    sb.append( "Available services: " );
    sb.append( IStringConstants.LINE_SEPARATOR );

    try {
      for( String sServiceId : service.getServicesIds() ) {
        URI uri = service.getServiceURI( sServiceId );
        // If getServiceURI returns null, MessageFormat prints the text null for that service.
        sb.append( MessageFormat.format( "    {0} : {1}", sServiceId, uri ) );
        sb.append( IStringConstants.LINE_SEPARATOR );
      }
    } catch( DtpException e ) {
      // When a DtpException is thrown, the service list stops at that point, but the report is
      // still returned with the connection settings.
      Logger.getLogger().warn( e );
    }

    return sb.toString();
  }
}
