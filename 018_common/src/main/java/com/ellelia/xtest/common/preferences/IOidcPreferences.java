/*
 * Declares read access to OIDC login settings: issuer and client credentials, scopes, a key store,
 * a local callback server and a command-line mode, along with preference key names.
 */
package com.ellelia.xtest.common.preferences;

import java.util.List;

public interface IOidcPreferences extends IPreferences {

  String PREFERENCES_ID = "oidc.preferences.id";


  boolean isEnabled();

  String getIssuerUri();

  String getClientId();

  String getClientSecret();

  List<String> getScopes();

  String getKeyStorePath();

  String getKeyStorePassword();

  String getKeyStoreAlias();

  int getCallbackServerPort();

  String getCallbackServerHost();

  int getCallbackServerTimeoutInSecond();

  OidcCLIMode getOidcCLIMode();

  String getDeviceCodeTokenFile();


  public enum OidcCLIMode {
    DeviceCode,
    Certificate,
    Offline
  }

  /**
   * Key names for the preference store, covering default scopes and the callback host, port
   * choosing mode, fixed port and timeout.
   */
  String OIDC_SCOPES_USE_DEFAULT = "_oidc.scopes.use.default";
  String OIDC_CALLBACK_HOST_KEY = "oidc.callback.host";
  String OIDC_CALLBACK_PORT_MODE_KEY = "_oidc.callback.port.choosing.mode";
  String OIDC_CALLBACK_FIXED_PORT_KEY = "oidc.callback.port";
  String OIDC_CALLBACK_TIMEOUT_KEY = "oidc.callback.timeout";
}
