/*
 * Holds the DTP connection settings in a preference store and derives the values callers need from
 * them. The server URL comes from an explicit "dtp.url" property or is built from server, port and
 * context path. The password is decrypted when it is stored encrypted, and project names get
 * variable substitution. DTP counts as enabled only when a server is set and any enabled OIDC
 * service is ready. A listener on the general preferences keeps the cached default user name
 * current, and the store's default for dtp.user always equals that cached name.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.oidc.IOidcStatefulService;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.preferences.IGeneralPreferences;
import com.ellelia.xtest.common.preferences.IGeneralPreferencesListener;
import com.ellelia.xtest.common.preferences.OidcPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceStoreKeysUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.UnsupportedEncodingException;
import java.net.URI;

public class DtpPreferences extends AbstractPreferences implements IDtpPreferences {

  public DtpPreferences(IParasoftServiceContext context) {
    // The local settings provider is handed to the superclass so that the DTP keys and the user
    // patcher take part in local settings handling.
    super(context, new DtpLocalSettingsProvider(context));
    final IGeneralPreferences preferences = GeneralPreferences.get(getContext());
    preferences.addGeneralPreferencesListener(new IGeneralPreferencesListener() {
      @Override
      public void userNameChanged(String sNewUserName) {
        // The old default is kept so the check below can tell whether the explicit name was equal
        // to it.
        final String oldDefault = _sDefaultUserName;
        _sDefaultUserName = sNewUserName;

        final boolean defaultName = getStore().getBoolean(DtpPreferences.DTP_USE_DEFAULT_USERNAME);
        // Both the flag and the name are read before the default is replaced, so they reflect the
        // state under the old default.
        final String name = getStore().getString("dtp.user");
        getStore().setDefault("dtp.user", _sDefaultUserName);
        // an explicit user name equal to the old default is kept instead of following the new default
        if (!defaultName && UString.equals(oldDefault, name)) {
          getStore().setValue("dtp.user", name);
        }
        // Listeners of these preferences are told about the change after the store has been
        // updated.
        preferencesChanged();
      }
    });
    _sDefaultUserName = preferences.getUserName();
  }

  @Override
  protected void setDefaultPreferences(IParasoftPreferenceStore store) {
    // Defaults: port 8443, empty context path, the general user name as user, and the user
    // following that default.
    store.setDefault("dtp.port", 8443);
    store.setDefault("dtp.context.path", "");
    store.setDefault("dtp.user", _sDefaultUserName);
    store.setDefault(DTP_USE_DEFAULT_USERNAME, true);
  }

  @Override
  public boolean isEnabled() {
    // A blank server short-circuits to disabled before the OIDC service is looked up.
    boolean serverNonEmpty = UString.isNonEmpty(getServerName());
    if (!serverNonEmpty) {
      return false;
    }
    final IOidcStatefulService oidcService = getStatefulOidcService();
    // A missing stateful OIDC service does not block DTP; only an enabled service that is not
    // ready does.
    if (oidcService != null) {
      if (oidcService.isEnabled() && !oidcService.isReady()) {
        Logger.getLogger().debug("OICD service enabled, but not ready yet, returning DTP state as non-enabled.");
        return false;
      }
    }
    return true;
  }

  private IOidcStatefulService getStatefulOidcService() {
    // May return null; the null case is only logged, and callers must check it.
    final IOidcStatefulService service = OidcPreferences.getStatefulOidcService(getContext());
    if (service == null) {
      Logger.getLogger().debug("Not an instance of stateful oidc service, ignoring: " + service);
    }
    return service;
  }

  @Override
  public String getProtocol() {
    return "https";
  }

  /**
   * The "dtp.url" setting if there is one, otherwise the URL made of the server name, port and
   * context path; empty if no server is set.
   */
  @Override
  public String getServerUrl() {
    String sUrl = getContext().getPreferences().getProperty("dtp.url");
    if (UString.isNonEmptyTrimmed(sUrl)) {
      return sUrl.trim();
    }
    String sServer = getServerName();
    if (UString.isEmptyTrimmed(sServer)) {
      return "";
    }
    int port = getPort();
    // A port of 0 or below is passed as -1, and the context path is given a leading '/'. Example:
    // server " host ", port 8443, path "grs" gives getURI("https", "host", 8443, "/grs"); a null
    // URI becomes "".
    URI uri = DtpUtil.getURI(getProtocol(), sServer.trim(), port > 0 ? port : -1, '/' + getContextPath());
    return uri != null ? uri.toString() : "";
  }

  @Override
  public String getServerName() {
    IParasoftPreferenceStore store = getStore();
    return store.getString("dtp.server");
  }

  @Override
  public int getPort() {
    IParasoftPreferenceStore store = getStore();
    return store.getInt("dtp.port");
  }

  @Override
  public String getContextPath() {
    IParasoftPreferenceStore store = getStore();
    // The raw stored path is always passed through DtpUtil.validateContextPath before it is
    // returned.
    return DtpUtil.validateContextPath(store.getString("dtp.context.path"));
  }

  @Override
  public String getUser() {
    IParasoftPreferenceStore store = getStore();
    return store.getString("dtp.user");
  }

  @Override
  public String getPassword() {
    IParasoftPreferenceStore store = getStore();
    String sEncodedPassword = store.getString("dtp.password");

    // Only values CryptUtil reports as encrypted are decrypted. If decryption throws, the error is
    // logged and the still-encrypted string is returned. The result is trimmed, and null stays
    // null.
    if (CryptUtil.isEncrypted(sEncodedPassword)) {
      try {
        sEncodedPassword = CryptUtil.decryptPassword(sEncodedPassword);
      } catch (UnsupportedEncodingException uee) {
        Logger.getLogger().error(uee);
      }
    }

    return sEncodedPassword != null ? sEncodedPassword.trim() : null;
  }

  @Override
  public String getProject() {
    IParasoftPreferenceStore store = getStore();
    String sDtpProject = store.getString("dtp.project");
    // Variables in the stored project name are resolved against the service context at each call.
    return VariablesResolverUtil.performSubstitution(sDtpProject, getContext());
  }

  @Override
  public String getDisplayName() {
    return Messages.DTP_EXPORTER_LABEL;
  }

  @Override
  public String getId() {
    return "dtp.preferences.id";
  }

  /**
   * Private store key that records whether dtp.user follows the general user name; it defaults to
   * true.
   */
  public static final String DTP_USE_DEFAULT_USERNAME = PreferenceStoreKeysUtil.toPrivateKey("dtp.user.default");

  /**
   * Cached general user name, set in the constructor, refreshed by the listener and used as the
   * store default for dtp.user.
   */
  private String _sDefaultUserName;

}
