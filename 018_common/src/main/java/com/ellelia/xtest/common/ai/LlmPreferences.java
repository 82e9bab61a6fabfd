/*
 * Reads LLM connection settings from a preference store, with each getter reading one fixed key.
 * The three API-key getters pass the stored value through attemptDecrypt. The provider key picks
 * which group of settings isConfigured checks: openai (the default), azure.openai or other.llm. A
 * nested local-settings provider lists every key, and its patchStore works out llm.enabled once
 * outside command-line mode, then marks the store so this does not happen again. The static get
 * method prefers an instance registered with the preferences service.
 */
package com.ellelia.xtest.common.ai;

import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LlmPreferences extends AbstractPreferences implements ILlmPreferences
{
  public LlmPreferences(IParasoftServiceContext context) {
    super(context, new LlmLocalSettingsProvider(context));
  }

  /**
   * Initializes default preferences.
   */
  @Override
  protected void setDefaultPreferences(IParasoftPreferenceStore store) {
    // Only the provider gets a default here. No default is set for llm.enabled, so enabling comes
    // from patchStore or from the user.
    store.setDefault("llm.provider", "openai");
  }

  /**
   * @return the selected LLM provider ("openai" by default, "azure.openai" or "other.llm")
   */
  @Override
  public String getProvider() {
    // isConfigured and LlmPreferencesUtil treat any value other than azure.openai and other.llm as
    // openai.
    return getStore().getString("llm.provider");
  }

  @Override
  public String getApiKey() {
    // The key may be stored encrypted or as plain text; attemptDecrypt handles both.
    String pass = getStore().getString("openai.api.key");
    return attemptDecrypt(pass);
  }

  /**
   * Attempts to decrypt the specified password if it is found to be an encrypted password. Otherwise returns password
   * unchanged.
   *
   * @param sEncodedPassword
   *          The password which may be encrypted or plain text.
   * @return The decrypted plain text password, or <code>null</code> if the password has not yet been specified.
   */
  private String attemptDecrypt(String sEncodedPassword) {
    // Plain-text values skip decryption. If decryption throws, the error is logged and the
    // still-encoded value falls through and is returned trimmed.
    if (CryptUtil.isEncryptedPassword(sEncodedPassword))
    {
      try {
        sEncodedPassword = CryptUtil.decryptPassword(sEncodedPassword);
      } catch (UnsupportedEncodingException uee) {
        Logger.getLogger().error(uee);
      }
    }
    // Null stays null, so callers must handle a key that was never set.
    return sEncodedPassword != null ? sEncodedPassword.trim() : null;
  }

  @Override
  public String getOrganization() {
    return getStore().getString("openai.organization.id");
  }

  @Override
  public String getModel() {
    return getStore().getString("openai.model");
  }

  @Override
  public String getEmbeddingModel() {
    return getStore().getString("openai.embedding.model");
  }

  @Override
  public String getAzureResourceName() {
    return getStore().getString("azure.openai.resource.name");
  }

  @Override
  public String getAzureDeploymentId() {
    return getStore().getString("azure.openai.deployment.id");
  }

  @Override
  public String getAzureEmbeddingDeploymentId() {
    return getStore().getString("azure.openai.embedding.deployment.id");
  }

  @Override
  public String getAzureApiKey() {
    String key = getStore().getString("azure.openai.api.key");
    return attemptDecrypt(key);
  }

  @Override
  public String getOtherBaseUri() {
    return getStore().getString("other.llm.base.url");
  }

  @Override
  public String getOtherApiKey() {
    String key = getStore().getString("other.llm.api.key");
    return attemptDecrypt(key);
  }

  @Override
  public String getOtherModel() {
    return getStore().getString("other.llm.model");
  }

  @Override
  public String getOtherEmbeddingModel() {
    return getStore().getString("other.llm.embedding.model");
  }

  @Override
  public boolean isEnabled() {
    // setDefaultPreferences sets no default for this key.
    return getStore().getBoolean("llm.enabled");
  }

  /**
   * @return {@code true} if specific LLM is configured (open AI, azure AI, or other LLM)
   */
  @Override
  public boolean isConfigured() {
    // Checks the chat-model settings, not the embedding ones.
    return isConfigured(false);
  }

  @Override
  public boolean isConfigured(boolean isEmbeddingModel) {
    // A disabled LLM is never configured, whatever else is stored.
    if (!isEnabled()) {
      return false;
    }
    // Azure needs a resource name, the deployment id for the requested kind of model and the
    // decrypted API key. For example, an embedding check with the resource name and key set but no
    // embedding deployment id returns false, even when the chat deployment id is set.
    if ("azure.openai".equals(getProvider())) {
      return UString.isNonEmpty(getAzureResourceName())
        && (isEmbeddingModel
          ? UString.isNonEmpty(getAzureEmbeddingDeploymentId())
          : UString.isNonEmpty(getAzureDeploymentId()))
        && UString.isNonEmpty(getAzureApiKey());
    } else if ("other.llm".equals(getProvider())) {
      // For other.llm only the base URI and the matching model are checked; the API key is not
      // consulted.
      return UString.isNonEmpty(getOtherBaseUri())
        && (isEmbeddingModel ? UString.isNonEmpty(getOtherEmbeddingModel()) : UString.isNonEmpty(getOtherModel()));
    } else {
      // Any other provider value uses the OpenAI key plus the chat or embedding model; the
      // organization id is not required.
      return UString.isNonEmpty(getApiKey())
        && (isEmbeddingModel ? UString.isNonEmpty(getEmbeddingModel()) : UString.isNonEmpty(getModel()));
    }
  }

  /**
   * Returns the AI preferences for the given service context.
   * If none exist, returns a default instance, using default values.
   *
   * @param context
   *          the service context
   * @return the AI preferences
   */
  public static ILlmPreferences get(IParasoftServiceContext context) {
    // A service-registered instance wins. While none is registered, a new instance is built on
    // each call.
    ILlmPreferences preferences = PreferencesServiceUtil.getPreferences(ILlmPreferences.class, context);
    if (preferences == null) {
      preferences = new LlmPreferences(context);
    }
    return preferences;
  }

  @Override
  public String getDisplayName() {
    // The name comes from Messages, whose static block loads it.
    return getPageDisplayName();
  }

  /**
   * @return the actual preferences page name
   */
  public static String getPageDisplayName() {
    return Messages.LLM_PREFERENCES_NAME;
  }

  @Override
  public String getId() {
    // Uses the id constant declared on ILlmPreferences.
    return PREFERENCES_ID;
  }

  /**
   * Provides the local settings keys for the LLM preferences.
   */
  private static class LlmLocalSettingsProvider extends AbstractLocalSettingsProvider
  {
    /**
     * Creates a new provider.
     *
     * @param context
     *          the parent preferences context
     */
    LlmLocalSettingsProvider(IParasoftServiceContext context) {
      super(context);
    }

    @Override
    protected List<LocalSettingsKey> createLocalSettingsKeys() {
      // Each key passes the same string as both of its names. llm.enabled is the only BOOLEAN key,
      // and llm.provider also carries an extra name array holding openai.provider.
      List<LocalSettingsKey> keys = new ArrayList<LocalSettingsKey>();
      keys.add(new LocalSettingsKey("llm.enabled",
                                    "llm.enabled",
                                    ILocalSettingsTypes.KeyType.BOOLEAN));
      keys.add(new LocalSettingsKey("llm.provider",
                                    "llm.provider",
                                    ILocalSettingsTypes.KeyType.NORMAL,
                                    new String[] {
                                                 "openai.provider"
                                    }));
      keys.add(new LocalSettingsKey("openai.api.key",
                                    "openai.api.key",
                                    ILocalSettingsTypes.KeyType.NORMAL));
      keys.add(new LocalSettingsKey("openai.organization.id",
                                    "openai.organization.id",
                                    ILocalSettingsTypes.KeyType.NORMAL));
      keys.add(new LocalSettingsKey("openai.model",
                                    "openai.model",
                                    ILocalSettingsTypes.KeyType.NORMAL));
      keys.add(new LocalSettingsKey("openai.embedding.model",
                                    "openai.embedding.model",
                                    ILocalSettingsTypes.KeyType.NORMAL));
      keys.add(new LocalSettingsKey("azure.openai.resource.name",
                                    "azure.openai.resource.name",
                                    ILocalSettingsTypes.KeyType.NORMAL));
      keys.add(new LocalSettingsKey("azure.openai.deployment.id",
                                    "azure.openai.deployment.id",
                                    ILocalSettingsTypes.KeyType.NORMAL));
      keys.add(new LocalSettingsKey("azure.openai.embedding.deployment.id",
                                    "azure.openai.embedding.deployment.id",
                                    ILocalSettingsTypes.KeyType.NORMAL));
      keys.add(new LocalSettingsKey("azure.openai.api.key",
                                    "azure.openai.api.key",
          ILocalSettingsTypes.KeyType.NORMAL));
      keys.add(new LocalSettingsKey("other.llm.base.url",
                                    "other.llm.base.url",
          ILocalSettingsTypes.KeyType.NORMAL));
      keys.add(new LocalSettingsKey("other.llm.api.key",
                                    "other.llm.api.key",
          ILocalSettingsTypes.KeyType.NORMAL));
      keys.add(new LocalSettingsKey("other.llm.model",
                                    "other.llm.model",
          ILocalSettingsTypes.KeyType.NORMAL));
      keys.add(new LocalSettingsKey("other.llm.embedding.model",
                                            "other.llm.embedding.model",
          ILocalSettingsTypes.KeyType.NORMAL));

      return keys;
    }

    @Override
    public void patchStore(IParasoftPreferenceStore store) {
      // Base patching runs first, so the checks below see the store as it leaves.
      super.patchStore(store);
      // outside command-line mode, derive the enabled flag once from the existing settings
      if (UApplication.isCommandLineMode()) {
        // UApplication also reports command-line mode when no application service is registered,
        // so nothing is worked out then either.
        return;
      }
      // The marker makes this a one-time step: once it is set, later changes to llm.enabled are
      // never overwritten here.
      if (store.getBoolean(LlmPreferencesUtil.LLM_UPDATED_KEY)) {
        return;
      }
      // The marker and the derived flag are both written in this same call.
      store.setValue(LlmPreferencesUtil.LLM_UPDATED_KEY, true);
      store.setValue("llm.enabled", isLlmEnabled(store, store.getString("llm.provider")));
    }

    private boolean isLlmEnabled(IParasoftPreferenceStore store, String selectedProvider) {
      // An explicitly stored llm.enabled value is kept as it is.
      if (store.contains("llm.enabled")) {
        return store.getBoolean("llm.enabled");
      }
      // Azure counts as enabled only when the resource name, deployment id and API key are all
      // stored; the embedding deployment id is not needed. For example, a stored resource name and
      // deployment id with no key gives false.
      if ("azure.openai".equals(selectedProvider)) {
        if (store.contains("azure.openai.resource.name") &&
            store.contains("azure.openai.deployment.id")
            && store.contains("azure.openai.api.key")) {
          return true;
        }
        return false;
      }
      if ("other.llm".equals(selectedProvider)) {
        // other.llm needs the base URL and the model; no API key is required, which matches
        // isConfigured.
        if (store.contains("other.llm.base.url") &&
          store.contains("other.llm.model")) {
          return true;
        }
        return false;
      }
      // Any other provider counts as enabled when an OpenAI API key is stored.
      return store.contains("openai.api.key");
    }
  }

}
