/*
 * Builds the diagnostic output for the OIDC service. getServiceSettings() goes through the string
 * constants of ILocalSettingsConstants that contain "oidc", reads each one from the preferences,
 * anonymizes the client secret and the key store password, and leaves out settings that have no
 * value. getDiagnosticInfo() reports whether the service is enabled.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.reflect.ReflectionUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ILocalSettingsConstants;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

public final class OidcServiceDiagnostics {

  private OidcServiceDiagnostics() {
    // prevent instantiation
  }

  public static Properties getServiceSettings( IParasoftServiceContext context ) {
    Properties result = new Properties();
    for( String sKey : ReflectionUtil.getConstantStrings( ILocalSettingsConstants.class ) ) {
      if( sKey != null && sKey.contains( "oidc" ) ) {
        String sValue = context.getPreferences().getProperty( sKey );
        if( UString.equals( sKey, "oidc.client.secret" ) || UString.equals( sKey, "oidc.keystore.password" ) ) {
          sValue = CryptUtil.anonymize( sValue );
        }
        if( sValue != null ) {
          result.setProperty( sKey, sValue );
        }
      }
    }
    return result;
  }

  public static String getDiagnosticInfo( IParasoftServiceContext context ) {
    StringBuilder sb = new StringBuilder();
    // Boolean.valueOf is true only for "true" in any letter case, so a missing property is
    // reported as not enabled.
    if( Boolean.valueOf( context.getPreferences().getProperty( "oidc.enabled" ) ) ) {
      sb.append( "OpenID Connect Service is enabled." );
    }
    else {
      sb.append( "OpenID Connect Service is not enabled." );
    }
    return sb.toString();
  }


}
