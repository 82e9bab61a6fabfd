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

/**
 * Network license preferences, handling an alternative protocol prefix
 * in the host info.
 */
public class LicenseNetworkAdvancedPreferences 
    extends AbstractPreferences
    implements ILicenseNetworkAdvancedPreferences {
  
  /**
   * @param ctx the service context
   */
  public LicenseNetworkAdvancedPreferences( IParasoftServiceContext ctx ) {
    // Settings come from a LicenseNetworkAdvancedLocalSettingsProvider bound to the same context,
    // and setDefaultPreferences adds nothing on top of it.
    super(ctx, new LicenseNetworkAdvancedLocalSettingsProvider(ctx));
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.preferences.AbstractPreferences#setDefaultPreferences()
   */
  protected void setDefaultPreferences( IParasoftPreferenceStore prefStore ) 
  {
    // no defaults to set
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences#getType()
   */
  public LicenseNetworkAdvancedType getType()
  {
    boolean isNetworkLicense = getStore().getBoolean( "license.network.use.specified.server" );

    if (!isNetworkLicense) {
      return LicenseNetworkAdvancedType.DTP;
    } else {
      // Under license version 2 authentication counts as enabled whatever the stored auth flag
      // says, so the standalone type results only when the version check is false and the flag is
      // off.
      boolean isNetworkLicenseAuth = LicenseVersion.isLicenseV2()

          || getStore().getBoolean( "license.network.auth.enabled" );

      return isNetworkLicenseAuth
        ? LicenseNetworkAdvancedType.ANOTHER_DTP
        : LicenseNetworkAdvancedType.LICENSE_SERVER_STANDALONE;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences#isAdvancedEnabled()
   */
  public boolean isAdvancedEnabled() {
    // True exactly for the two types that getType can return when the specified-server flag is
    // set.
    if (getType() != LicenseNetworkAdvancedType.LICENSE_SERVER_STANDALONE &&
        getType() != LicenseNetworkAdvancedType.ANOTHER_DTP) {
      return false;
    }
    return true;
  }

  public String getURI() {
    String result;

    // Each network type maps to its own fixed path. The remaining type yields null, so callers
    // must handle null when the specified-server flag is off.
    switch( getType() ) {
    case LICENSE_SERVER_STANDALONE:
        result = "/licenseserver/api/v1/dtpServices/licenseServer";
        break;
    case ANOTHER_DTP:
        result =  "/grs/api/v1/dtpServices/licenseServer";
        break;
    default:
        result= null;
    }

    return result;
  }

  @Deprecated
  public String getProtocol()
  {
    String result;

    switch( getType()) {
    case LICENSE_SERVER_STANDALONE:
      if (hostStartsWithProtocol("https")) {
        result = "https";
      } else {
        result = "http";
      }
      break;
    default:
      result = "https";
    }

    return result;
  }

  private boolean hostStartsWithProtocol(String protocolName) {
    // The host key depends on the current type, so the same call can read a different stored host
    // after the flags change.
    String hostAltProtocol = getStore().getString( getType().getHostKey() );
    if (UString.isEmpty( hostAltProtocol )) {
      return false;
    }

    String prefix = protocolName + "://";
    boolean result = startsWithCaseInsensitive( hostAltProtocol, prefix );
    return result;
  }

  public String getLicenseUrl()
  {
    String licenseUrl = getStore().getString( getType().getLicenseUrlKey() );
    String host = getStore().getString( getType().getHostKey() );

    if (UString.isEmpty( licenseUrl ) && !UString.isEmpty( host )) {
      licenseUrl = getProtocol() + "://" + getHost() + ":" + getPort() + getContextPath();
      getStore().setValue( "license.network.url",licenseUrl );
      getStore().setValue( "license.network.url", licenseUrl );
    }

    return licenseUrl;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences#getHost()
   */
  @Deprecated
  public String getHost() {
    String hostAltProtocol = getStore().getString( getType().getHostKey() );
    // A null or empty value is returned unchanged, with no prefix handling.
    if (UString.isEmpty( hostAltProtocol )) {
      return hostAltProtocol;
    }

    String altPrefix = "https://";
    if (startsWithCaseInsensitive( hostAltProtocol, altPrefix )) {
      return hostAltProtocol.substring( altPrefix.length() );
    }

    altPrefix = "http://";
    if (startsWithCaseInsensitive( hostAltProtocol, altPrefix )) {
      return hostAltProtocol.substring( altPrefix.length() );
    }

    return hostAltProtocol;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences#getPort()
   */
  @Deprecated
  public int getPort() {
    String sPort = getStore().getString( getType().getPortKey() );
    try {
      // A null, empty or non-numeric value makes parseInt throw, which yields -1.
      return Integer.parseInt(sPort);
    } catch(NumberFormatException e) {
      return -1;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences#getContextPath()
   */
  @Deprecated
  public String getContextPath() {
    String contextPath = getStore().getString( getType().getContextPathKey() );
    return DtpUtil.validateContextPath(contextPath);
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences#getUser()
   */
  public String getUser() {
    return getStore().getString( getType().getUserKey()  );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences#getPassword()
   */
  public String getPassword() {
    String password = getStore().getString( getType().getPasswdKey() );
    // Only values that CryptUtil recognises as encrypted are decrypted. If decryption throws
    // UnsupportedEncodingException, the error is logged and the stored value is returned as it was
    // read.
    if( password != null && CryptUtil.isEncryptedPassword( password ) ) {
      try {
        password = CryptUtil.decryptPassword( password );
      } catch(UnsupportedEncodingException uee) {
        // log the error
        Logger.getLogger().error(uee);
      }
    }
    return password;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences#getMultiCheckingMinimumVersion()
   */
  public int getMultiCheckingMinimumVersion() {
    return 1;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.services.IPreferenceGroup#getDisplayName()
   */
  public String getDisplayName() {
    return Messages.LICENSE_STANDALONE_PREFERENCES_NAME;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.services.IPreferenceGroup#getId()
   */
  public String getId() {
    return "license.network.advanced.preferences.id";
  }

  private static boolean startsWithCaseInsensitive( String main, String prefix ) {
    if( (main==null) || (prefix==null) ) {
      return false;
    }
    // A null in either argument gives false. Both strings are lowercased with the default locale
    // before the prefix comparison.
    return main.toLowerCase().startsWith( prefix.toLowerCase() );
  }
}
