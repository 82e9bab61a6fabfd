package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.dtp.DtpUtil;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.lic.client.internal.LicenseNetworkAdvancedLocalSettingsProvider;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.UnsupportedEncodingException;

public class LicenseNetworkAdvancedPreferences extends AbstractPreferences
  implements ILicenseNetworkAdvancedPreferences {

  public LicenseNetworkAdvancedPreferences( IParasoftServiceContext context ) {
    super( context, new LicenseNetworkAdvancedLocalSettingsProvider( context ) );
  }

  /**
   * Intentionally empty: every getter below treats unset values through the store's own defaults.
   */
  @Override
  protected void setDefaultPreferences( IParasoftPreferenceStore store ) {
  }

  //----------------------------
  // ILicenseNetworkAdvancedPreferences
  //----------------------------

  public LicenseNetworkAdvancedType getType() {
    if( !isAdvancedEnabled() ) {
      return LicenseNetworkAdvancedType.DTP;
    }
    return isAuthorizationEnabled() ? LicenseNetworkAdvancedType.ANOTHER_DTP
                                    : LicenseNetworkAdvancedType.LICENSE_SERVER_STANDALONE;
  }

  public boolean isAdvancedEnabled() {
    return getStore().getBoolean( "license.network.use.specified.server" );
  }

  public boolean isAuthorizationEnabled() {
    return getStore().getBoolean( "license.network.auth.enabled" );
  }

  /**
   * @deprecated Use {@link #getLicenseUrl()} method
   */
  @Deprecated
  public String getProtocol() {
    String result;
    if( isAdvancedEnabled() && !isAuthorizationEnabled() ) {
      if( hostStartsWithProtocol( "https" ) ) {
        result = "https";
      }
      else {
        result = "http";
      }
    }
    else {
      result = "https";
    }
    return result;
  }

  private boolean hostStartsWithProtocol( String protocolName ) {
    String hostAltProtocol = getHostFromStorage();
    if( UString.isEmpty( hostAltProtocol ) ) {
      return false;
    }
    else {
      String prefix = protocolName + "://";
      boolean result = startsWithCaseInsensitive( hostAltProtocol, prefix );
      return result;
    }
  }

  public String getLicenseUrl() {
    String licenseUrl = getLicenseUrlFromStorage();
    String host = getHostFromStorage();
    if( UString.isEmpty( licenseUrl ) && !UString.isEmpty( host ) ) {
      // build the URL from the legacy host, port and context path settings
      licenseUrl = getProtocol() + "://" + getHost() + ":" + getPort() + getContextPath();
      getStore().setValue( "license.network.url", licenseUrl );
      // The same key and value are set twice; the second call has no further effect.
      getStore().setValue( "license.network.url", licenseUrl );
    }
    return licenseUrl;

  }

  /**
   * Returns server's name or IP address as user wrote in preferences. <p>If host
   * preference starts with a protocol prefix (http:// or https://) then the
   * prefix will be removed.
   * @deprecated Use {@link #getLicenseUrl()} method
   * 
   * @return server name or IP address
   */
  @Deprecated
  public String getHost() {
    String host = getHostFromStorage();

    if( UString.isEmpty( host ) ) {
      return host;
    }

    String prefix = "https://";
    if( startsWithCaseInsensitive( host, prefix ) ) {
      return host.substring( prefix.length() );
    }
    prefix = "http://";
    if( startsWithCaseInsensitive( host, prefix ) ) {
      return host.substring( prefix.length() );
    }

    return host;
  }

  /**
   * @deprecated Use {@link #getLicenseUrl()} method
   * 
   */
  @Deprecated
  public int getPort() {
    String sPort = getPortFromStorage();
    try {
      // An empty, missing or non-numeric port gives -1.
      return sPort != null ? Integer.parseInt( sPort ) : -1;
    }
    catch( NumberFormatException e ) {
      return -1;
    }
  }

  /**
   * @deprecated Use {@link #getLicenseUrl()} method
   * 
   */
  @Deprecated
  public String getContextPath() {
    String contextPath = getContextPathFromStorage();
    return DtpUtil.validateContextPath( contextPath );
  }

  public String getUser() {
    return getUserFromStorage();
  }

  public String getPassword() {
    String password = getPasswdFromStorage();
    // Only values recognized as encrypted are decrypted; plain text is returned as stored. If
    // decoding fails, the still-encrypted value is returned.
    if( (password != null) && CryptUtil.isEncryptedPassword( password ) ) {
      try {
        password = CryptUtil.decryptPassword( password );
      }
      catch( UnsupportedEncodingException uee ) {
        Logger.getLogger().error( uee );
      }
    }
    return password;
  }

  public int getMultiCheckingMinimumVersion() {
    return 1;
  }

  public String getDisplayName() {
    return Messages.LICENSE_STANDALONE_PREFERENCES_NAME;
  }

  public String getId() {
    return "license.network.advanced.preferences.id";
  }

  /**
   * Returns the license server URL as saved in the preference storage, or null if
   * advanced settings are not enabled.
   * 
   * @return license server URL
   */
  private String getLicenseUrlFromStorage() {
    // Every *FromStorage getter returns null while advanced settings are disabled, so the public
    // getters read nothing in that case.
    return isAdvancedEnabled() ? getStore().getString( "license.network.url" ) : null;
  }

  /**
   * Returns host as saved in the preference storage. <p>If advanced settings are not enabled then host will 
   * not be returned. If host preference starts with a protocol prefix (http:// or https://) then the
   * prefix is part of preference.
   * 
   * @return server name or IP address
   */
  @Deprecated
  private String getHostFromStorage() {
    return isAdvancedEnabled() ? getStore().getString( "license.network.host" ) : null;
  }

  @Deprecated
  private String getPortFromStorage() {
    return isAdvancedEnabled() ? getStore().getString( "license.network.port" ) : null;
  }

  @Deprecated
  private String getContextPathFromStorage() {
    return isAdvancedEnabled() ? getStore().getString( "license.network.context.path" )
                              : null;
  }

  private String getUserFromStorage() {
    return isAdvancedEnabled() ? getStore().getString( "license.network.user" ) : null;
  }

  private String getPasswdFromStorage() {
    return isAdvancedEnabled() ? getStore().getString( "license.network.password" )
                              : null;
  }

  private static boolean startsWithCaseInsensitive( String main, String prefix ) {
    if( (main == null) || (prefix == null) ) {
      return false;
    }
    else {
      // Both sides are lowercased with the default locale before comparing.
      return (main.toLowerCase().startsWith( prefix.toLowerCase() ));
    }
  }
}
