/*
 * Declares the local-settings keys for the DTP server connection and converts the user entry
 * between its local-settings form and the preference store's form. Six keys are returned, each
 * with the same name on both sides. The user key also carries a patcher: going into the store, it
 * turns a user name into the private "use default" flag plus either a marker value or the explicit
 * name. Coming back out, it turns that pair into a plain user name again.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.preferences.IKeyPatcherExtended;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettings;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DtpLocalSettingsProvider extends AbstractLocalSettingsProvider {

  public DtpLocalSettingsProvider(IParasoftServiceContext context) {
    super(context);
  }


  @Override
  protected List<LocalSettingsKey> createLocalSettingsKeys() {
    List<LocalSettingsKey> keys = new ArrayList<LocalSettingsKey>();
    keys.add(new LocalSettingsKey("dtp.server", "dtp.server", ILocalSettingsTypes.KeyType.NORMAL));
    keys.add(new LocalSettingsKey("dtp.port", "dtp.port", ILocalSettingsTypes.KeyType.NORMAL));
    keys.add(new LocalSettingsKey("dtp.context.path", "dtp.context.path", ILocalSettingsTypes.KeyType.NORMAL));
    // Only the user key gets a patcher; the other five keys are declared with no patcher.
    keys.add(new LocalSettingsKey("dtp.user", "dtp.user", ILocalSettingsTypes.KeyType.NORMAL, new UserKeyPatcher(), null));
    keys.add(new LocalSettingsKey("dtp.password", "dtp.password", ILocalSettingsTypes.KeyType.NORMAL));
    keys.add(new LocalSettingsKey("dtp.project", "dtp.project", ILocalSettingsTypes.KeyType.NORMAL));
    return keys;
  }



  /**
   * Non-static inner class so it can reach the enclosing provider's getContext() for the general
   * user name.
   */
  private class UserKeyPatcher implements IKeyPatcherExtended {

    @Override
    public Properties createPatchValue(Properties properties) {
      String defaultUser = GeneralPreferences.get(getContext()).getUserName();
      return createPatchValue(properties, defaultUser);
    }

    @Override
    public Properties createPatchValue(Properties properties, LocalSettings settings) {
      // A user name set in the same local settings wins over the general preferences one; a null
      // or blank value falls back to the general preferences name.
      String defaultUser = settings.getProperty(GeneralPreferences.PARASOFT_USER_NAME_LS_CONSTANT);
      if (defaultUser == null || UString.isEmptyTrimmed(defaultUser)) {
        defaultUser = GeneralPreferences.get(getContext()).getUserName();
      }
      return createPatchValue(properties, defaultUser);
    }

    private Properties createPatchValue(Properties properties, String defaultUser) {
      String dtpUserName = properties.getProperty("dtp.user");
      // An absent or blank dtp.user yields null instead of a properties object, so there is no
      // value to patch.
      if ((dtpUserName == null) || UString.isEmptyTrimmed(dtpUserName)) {
        return null;
      }

      Properties result = new Properties();

      // Exact, case-sensitive comparison with no trimming. Example: default "alice" and dtp.user
      // "alice" give flag "true" and "$$DEFAULT$$"; dtp.user "bob" gives flag "false" and "bob".
      if (dtpUserName.equals(defaultUser)) {
        result.setProperty(DtpPreferences.DTP_USE_DEFAULT_USERNAME, Boolean.TRUE.toString());
        result.setProperty("dtp.user", "$$DEFAULT$$");
      } else {
        result.setProperty(DtpPreferences.DTP_USE_DEFAULT_USERNAME, Boolean.FALSE.toString());
        result.setProperty("dtp.user", dtpUserName);
      }
      return result;
    }

    @Override
    public boolean isLocalsettingsKeyRecognized(String sLocalsettingsKey) {
      return "dtp.user".equals(sLocalsettingsKey);
    }

    @Override
    public boolean isStoreKeyRecognized(String sStoreKey) {
      return "dtp.user".equals(sStoreKey);
    }

    @Override
    public Properties reversePatchValue(IParasoftPreferenceStore store) {
      Properties result = new Properties();
      boolean defaultUsername = store.getBoolean(DtpPreferences.DTP_USE_DEFAULT_USERNAME);
      // When the flag is set, the stored dtp.user is ignored and the current general user name is
      // returned, so the value follows later changes to that name.
      String username = defaultUsername ? GeneralPreferences.get(getContext()).getUserName() : store.getString("dtp.user");
      result.setProperty("dtp.user", username);
      return result;
    }
  }


}
