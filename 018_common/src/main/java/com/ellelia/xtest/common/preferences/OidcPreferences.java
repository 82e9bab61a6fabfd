/*
 * Serves OIDC client settings from a preference store, with defaults set in setDefaultPreferences
 * and possibly encrypted secrets decrypted on read. A nested provider lists the keys mirrored in
 * local settings. Two key patchers map a single local-settings value to pairs of store entries:
 * the callback port with a hidden choosing-mode key, and the scopes with a hidden use-default
 * flag. Static helpers return the preferences registered in a context or a new instance, and
 * return the OIDC service only when it is stateful and the application is not in command-line
 * mode.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.oidc.IOidcStatefulService;
import com.ellelia.xtest.common.oidc.OidcUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class OidcPreferences extends AbstractPreferences implements IOidcPreferences {
  public static final String LOCALHOST_HOST = "localhost";
  public static final String LOOPBACK_ADDRESS_HOST = "127.0.0.1";

  /**
   * Range and default, in seconds, for the callback timeout. The default seeds the store default
   * of "oidc.callback.timeout".
   */
  public static final int MIN_BROWSER_TIMEOUT_SEC = 10;
  public static final int MAX_BROWSER_TIMEOUT_SEC = 360;
  public static final int DEFAULT_BROWSER_TIMEOUT_SEC = 60;

  /**
   * Values of the hidden "_oidc.callback.port.choosing.mode" key. The port patcher writes one of
   * them, and isChoosingPortAutomatically compares against the first.
   */
  public static final String CALLBACK_PORT_CHOOSE_AUTOMATICALY = "automatically";
  public static final String CALLBACK_PORT_USE_FIXED = "fixed";

  /**
   * File name used, under the local storage directory, for the default device-code token file
   * path.
   */
  private static final String DEVICE_CODE_TOKEN_FILE = "oidc_device_code";

  /**
   * Space-separated default scopes, stored as the default and parsed into a list by
   * OidcUtil.scopesStringToList in getScopes.
   */
  private static final String DEFAULT_SCOPES = "openid profile offline_access";

  /**
   * Package-private, so other callers obtain instances through get(context) or the factory.
   */
  OidcPreferences( IParasoftServiceContext context ) {
    super( context, new OidcLocalSettingsProvider( context ) );
  }

  @Override
  protected void setDefaultPreferences( IParasoftPreferenceStore store ) {
    store.setDefault( "oidc.callback.host", LOCALHOST_HOST );
    // Automatic choice is the default, so getCallbackServerPort returns 0 unless the mode is
    // switched to fixed.
    store.setDefault( "_oidc.callback.port.choosing.mode", CALLBACK_PORT_CHOOSE_AUTOMATICALY );
    store.setDefault( "oidc.callback.timeout", DEFAULT_BROWSER_TIMEOUT_SEC );
    // The default CLI mode is the first enum constant, stored through toString. getOidcCLIMode
    // passes this default to valueOf, so that string must equal the constant's name.
    store.setDefault( "oidc.cli.mode", OidcCLIMode.values()[0].toString() );
    // The default is an absolute path built from the local storage directory, which is resolved
    // from an empty Properties.
    store.setDefault(
        "oidc.devicecode.token.file",
        new File(FileUtil.getLocalStorageDir( new Properties() ), DEVICE_CODE_TOKEN_FILE).getAbsolutePath() );
    store.setDefault( "oidc.scopes", DEFAULT_SCOPES );
    // The default scopes start marked as in use. The scopes patcher clears this flag when local
    // settings supply non-blank scopes.
    store.setDefault( "_oidc.scopes.use.default", true );
  }

  @Override
  public String getIssuerUri() {
    return getStore().getString( "oidc.issuer.uri" );
  }

  @Override
  public String getClientId() {
    return getStore().getString( "oidc.client.id" );
  }

  @Override
  public String getClientSecret() {
    // The secret may be stored encrypted; getDecryptedPassword handles both forms.
    return getDecryptedPassword( "oidc.client.secret" );
  }

  @Override
  public List<String> getScopes() {
    return OidcUtil.scopesStringToList( getStore().getString( "oidc.scopes" ) );
  }

  @Override
  public String getKeyStorePath() {
    return getStore().getString( "oidc.keystore" );
  }

  @Override
  public String getKeyStorePassword() {
    return getDecryptedPassword( "oidc.keystore.password" );
  }

  @Override
  public String getKeyStoreAlias() {
    return getStore().getString( "oidc.keystore.alias" );
  }

  @Override
  public String getCallbackServerHost() {
    return getStore().getString( "oidc.callback.host" );
  }

  @Override
  public int getCallbackServerPort() {
    // In automatic mode callers receive 0, and any stored "oidc.callback.port" value is ignored.
    if (isChoosingPortAutomatically( getStore() )) {
      return 0;
    }
    return getStore().getInt( "oidc.callback.port" );
  }

  @Override
  public int getCallbackServerTimeoutInSecond() {
    return getStore().getInt( "oidc.callback.timeout" );
  }

  @Override
  public OidcCLIMode getOidcCLIMode() {
    String mode = getStore().getString( "oidc.cli.mode" );
    // Matches the stored string against enum constant names ignoring case, so a mixed-case value
    // still resolves. A missing or unknown value yields null here.
    OidcCLIMode oidcMode = Arrays
        .stream( OidcCLIMode.values() )
        .filter( e -> e.name().equalsIgnoreCase( mode ) )
        .findAny()
        .orElse( null );

    if (oidcMode == null) {
      // The fallback is the store default, which goes to valueOf. If it is not an exact constant
      // name, valueOf throws IllegalArgumentException.
      String defaultMode =getStore().getDefaultString( "oidc.cli.mode" );
      Logger.getLogger().warn( "oidc.cli.mode \"" + mode + "\" is not supported. Default \"" + defaultMode + "\" mode will be used" );
      return OidcCLIMode.valueOf( defaultMode );
    }
    return oidcMode;
  }

  @Override
  public String getDeviceCodeTokenFile() {
    return getStore().getString( "oidc.devicecode.token.file" );
  }

  private String getDecryptedPassword( String sKey ) {
    String password = getStore().getString( sKey );
    // Only values that CryptUtil identifies as encrypted are decrypted, and plain text or null
    // passes through unchanged. If decryption throws UnsupportedEncodingException, the error is
    // logged and the stored, still-encrypted value is returned.
    if (password != null && CryptUtil.isEncryptedPassword( password )) {
      try {
        password = CryptUtil.decryptPassword( password );
      } catch (UnsupportedEncodingException uee) {
        Logger.getLogger().error( uee );
      }
    }
    return password;
  }

  @Override
  public boolean isEnabled() {
    return getStore().getBoolean( "oidc.enabled" );
  }

  /**
   * Gets the oidc preferences {@link IOidcPreferences} instance.
   * Note: If the oidc preferences are registered by extension point in the current context,
   * the oidc preferences from extension point will be returned
   *
   * @param context
   * @return oidc preferences instance
   */
  public static IOidcPreferences get( IParasoftServiceContext context ) {
    // Preferences registered for IOidcPreferences in the context take priority. Otherwise each
    // call builds a separate new instance.
    IOidcPreferences preferences = PreferencesServiceUtil.getPreferences( IOidcPreferences.class, context );
    if(preferences == null) {
      preferences = new OidcPreferences( context );
    }
    return preferences;
  }

  /**
   * Returns <code>IOidcStatefulService</code> instance registered in current context
   * or <code>null</code> if oidc service in current context is missing or doesn't support stateful mode
   */
  public static IOidcStatefulService getStatefulOidcService( IParasoftServiceContext context ) {
    // In command-line mode the result is null even when a stateful service is registered.
    if(UApplication.isCommandLineMode()) {
      return null;
    }
    IOidcService service = ServiceUtil.getService( IOidcService.class, context );
    // instanceof is false for null, so a missing service also gives null.
    if (service instanceof IOidcStatefulService) {
      return (IOidcStatefulService) service;
    }
    return null;
  }

  /**
   * Provider of local settings keys for OIDC preferences
   */
  private static class OidcLocalSettingsProvider extends AbstractLocalSettingsProvider {
    public OidcLocalSettingsProvider( IParasoftServiceContext context ) {
      super( context );
    }

    @Override
    protected List<LocalSettingsKey> createLocalSettingsKeys() {
      // Every key repeats the same string in both name positions. Only the port and scopes keys
      // pass a patcher as the fourth argument, each with null as the fifth.
      List<LocalSettingsKey> keys = new ArrayList<>();
      keys.add( new LocalSettingsKey( "oidc.enabled", "oidc.enabled", ILocalSettingsTypes.KeyType.BOOLEAN ) );
      keys.add( new LocalSettingsKey( "oidc.issuer.uri", "oidc.issuer.uri", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "oidc.client.id", "oidc.client.id", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "oidc.callback.host", "oidc.callback.host", ILocalSettingsTypes.KeyType.NORMAL ) );
      // The port needs a patcher because the store keeps it together with the hidden choosing-mode
      // key.
      keys.add( new LocalSettingsKey( "oidc.callback.port", "oidc.callback.port", ILocalSettingsTypes.KeyType.NORMAL, new OidcCallbackPortKeyPatcher(), null ) );
      keys.add( new LocalSettingsKey( "oidc.callback.timeout", "oidc.callback.timeout", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "oidc.client.secret", "oidc.client.secret", ILocalSettingsTypes.KeyType.NORMAL ) );
      // The scopes patcher keeps the hidden use-default flag in step with the scopes value.
      keys.add( new LocalSettingsKey( "oidc.scopes", "oidc.scopes", ILocalSettingsTypes.KeyType.NORMAL, new OidcScopesKeyPatcher(), null ) );
      keys.add( new LocalSettingsKey( "oidc.keystore", "oidc.keystore", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "oidc.keystore.password", "oidc.keystore.password", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "oidc.keystore.alias", "oidc.keystore.alias", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "oidc.cli.mode", "oidc.cli.mode", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "oidc.devicecode.token.file", "oidc.devicecode.token.file", ILocalSettingsTypes.KeyType.NORMAL ) );
      return keys;
    }
  }

  @Override
  public String getDisplayName() {
    return getPageDisplayName();
  }

  @Override
  public String getId() {
    return "oidc.preferences.id";
  }

  public static String getPageDisplayName() {
    return Messages.OidcPreferences_Name;
  }

  /**
   * Performs patching for oidc callback port between local settings and preference store
   */
  private static class OidcCallbackPortKeyPatcher implements IKeyPatcher  {
    @Override
    public Properties createPatchValue( Properties properties ) {
      // Turns the local-settings port into two store entries. A missing value also ends in
      // NumberFormatException, because Integer.valueOf(null) throws it. For example, "8080" gives
      // mode fixed with port "8080", while "abc" or an absent value logs a warning and gives mode
      // automatic.
      Properties result = new Properties();
      int callbackPort = 0;
      try {
        callbackPort = Integer.valueOf( properties.getProperty( "oidc.callback.port" ) );
      }catch(NumberFormatException nfe) {
        Logger.getLogger().warn( "Illegal value for oidc.callback.port key spotted: " + properties.getProperty( "oidc.callback.port" ) );
      }
      // Zero means automatic choice. The port is written as an empty string so no earlier fixed
      // port stays in effect.
      if (callbackPort == 0) {
        result.setProperty( "_oidc.callback.port.choosing.mode", CALLBACK_PORT_CHOOSE_AUTOMATICALY );
        result.setProperty( "oidc.callback.port", "" );
      } else {
        result.setProperty( "_oidc.callback.port.choosing.mode", CALLBACK_PORT_USE_FIXED );
        // Any non-zero number, negative ones included, is kept as a fixed port.
        result.setProperty( "oidc.callback.port", String.valueOf( callbackPort ) );
      }
      return result;
    }

    public boolean isLocalsettingsKeyRecognized( String sLocalsettingsKey ) {
      // Recognizes only this exact key, as isStoreKeyRecognized does.
      return "oidc.callback.port".equals( sLocalsettingsKey );
    }

    @Override
    public boolean isStoreKeyRecognized( String sStoreKey ) {
      // LocalSettingsKeysCollector relies on this to treat the port as a registered store key.
      return "oidc.callback.port".equals( sStoreKey );
    }

    /**
     * Inverse of createPatchValue: automatic mode is exported as "0", otherwise the stored port
     * string is exported unchanged. For example, local "0" becomes automatic mode, which exports
     * back as "0".
     */
    public Properties reversePatchValue( IParasoftPreferenceStore store ) {
      Properties result = new Properties();
      if(isChoosingPortAutomatically( store )) {
        result.setProperty( "oidc.callback.port", String.valueOf( 0 ) );
      } else {
        result.setProperty( "oidc.callback.port", store.getString( "oidc.callback.port" ) );
      }
      return result;
    }

  }

  /**
   * Performs patching for oidc scopes between local settings and preference store
   */
  private static class OidcScopesKeyPatcher implements IKeyPatcher {
    @Override
    public Properties createPatchValue( Properties properties ) {
      Properties result = new Properties();
      String scopes = properties.getProperty( "oidc.scopes" );
      // Null or blank scopes produce an empty result, so no store entry is written.
      if (UString.isNonEmptyTrimmed( scopes )) {
        result.setProperty( "oidc.scopes", scopes );
        // Explicit scopes switch the use-default flag off, written as the string "false".
        result.setProperty( "_oidc.scopes.use.default", String.valueOf( false ) );
      }
      return result;
    }

    public boolean isLocalsettingsKeyRecognized( String sLocalsettingsKey ) {
      return "oidc.scopes".equals( sLocalsettingsKey );
    }

    @Override
    public boolean isStoreKeyRecognized( String sStoreKey ) {
      return "oidc.scopes".equals( sStoreKey );
    }

    public Properties reversePatchValue( IParasoftPreferenceStore store ) {
      Properties result = new Properties();
      // Scopes are exported only while the default flag is off, so the default scopes are never
      // written back to local settings.
      if (!store.getBoolean( "_oidc.scopes.use.default" )) {
        result.setProperty( "oidc.scopes", store.getString( "oidc.scopes" ) );
      }
      return result;
    }
  }

  /**
   * Shared by getCallbackServerPort and the port patcher. Any mode other than the automatic
   * constant, including null, counts as fixed.
   */
  private static boolean isChoosingPortAutomatically( IParasoftPreferenceStore store ) {
    return CALLBACK_PORT_CHOOSE_AUTOMATICALY.equals(
        store.getString( "_oidc.callback.port.choosing.mode" ) );
  }

}
