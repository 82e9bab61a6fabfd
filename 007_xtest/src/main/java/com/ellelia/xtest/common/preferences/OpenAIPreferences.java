/*
 * Exposes the AI-assistant connection settings kept in a preference store. For the default
 * provider these are the provider choice, key, organization and model; for the "azure.openai"
 * provider they are resource, deployment and key. Reads go straight to the store that the base
 * class supplies, and both API keys pass through attemptDecrypt so callers get plain, trimmed
 * text. isEnabled and isConfigured use the provider value to pick which fields must be non-empty.
 * The nested provider maps all seven store keys to local-settings keys of the same name, and get
 * prefers the instance registered with the preferences service over building a new one.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class OpenAIPreferences extends AbstractPreferences implements IOpenAIPreferences
{

  /**
   * @param ctx service context
   */
  public OpenAIPreferences( IParasoftServiceContext ctx )
  {
    // Hands the base class the provider that lists which store keys mirror local settings.
    super( ctx, new OpenAILocalSettingsProvider( ctx ) );
  }

  @Override
  protected void setDefaultPreferences( IParasoftPreferenceStore store )
  {
    // Only the provider has a default, so an untouched store selects the plain "openai" branch in
    // isEnabled and isConfigured.
    store.setDefault( "openai.provider", "openai" );
  }

  @Override
  public String getProvider()
  {
    return getStore().getString( "openai.provider" );
  }

  @Override
  public String getApiKey()
  {
    return attemptDecrypt( getStore().getString( "openai.api.key" ) );
  }

  private String attemptDecrypt( String sEncodedPassword )
  {
    // Values not recognised as encrypted are returned as stored. If decryption throws, the error
    // is logged and the still-encoded value falls through to the trim below.
    if( CryptUtil.isEncryptedPassword( sEncodedPassword ) ) {
      try {
        sEncodedPassword = CryptUtil.decryptPassword( sEncodedPassword );
      }
      catch( UnsupportedEncodingException uee ) {
        Logger.getLogger().error( uee );
      }
    }

    // A null store value stays null; anything else loses surrounding whitespace, so "  key "
    // becomes "key".
    return sEncodedPassword != null ? sEncodedPassword.trim() : null;
  }

  @Override
  public String getOrganization()
  {
    return getStore().getString( "openai.organization.id" );
  }

  @Override
  public String getModel()
  {
    return getStore().getString( "openai.model" );
  }

  @Override
  public String getAzureResourceName()
  {
    return getStore().getString( "azure.openai.resource.name" );
  }

  @Override
  public String getAzureDeploymentId()
  {
    return getStore().getString( "azure.openai.deployment.id" );
  }

  @Override
  public String getAzureApiKey()
  {
    return attemptDecrypt( getStore().getString( "azure.openai.api.key" ) );
  }

  @Override
  public boolean isEnabled()
  {
    boolean enabled;
    // Any provider value other than "azure.openai", including null or an unknown name, is treated
    // as the default provider.
    if( "azure.openai".equals( getProvider() ) ) {
      // Check Azure OpenAI configuration
      enabled = UString.isNonEmpty( getAzureResourceName() ) && UString.isNonEmpty( getAzureDeploymentId() )
          && UString.isNonEmpty( getAzureApiKey() );
    }
    else {
      // Check OpenAI configuration
      enabled = UString.isNonEmpty( getApiKey() );
    }
    return enabled;
  }

  @Override
  public boolean isConfigured()
  {
    if( "azure.openai".equals( getProvider() ) ) {
      if( UString.isNonEmpty( getAzureResourceName() ) && UString.isNonEmpty( getAzureDeploymentId() )
          && UString.isNonEmpty( getAzureApiKey() ) ) {
        return true;
      }
    }
    else {
      // Unlike isEnabled, the default provider also needs a model here, so a key with an empty
      // model counts as enabled but not configured.
      if( UString.isNonEmpty( getApiKey() ) && UString.isNonEmpty( getModel() ) ) {
        return true;
      }
    }
    return false;
  }

  public static IOpenAIPreferences get( IParasoftServiceContext ctx )
  {
    // A service-registered instance wins; otherwise each call builds a new, unshared object.
    IOpenAIPreferences prefs = PreferencesServiceUtil.getPreferences( IOpenAIPreferences.class, ctx );
    if( prefs == null ) {
      prefs = new OpenAIPreferences( ctx );
    }
    return prefs;
  }

  @Override
  public String getDisplayName()
  {
    return getPageDisplayName();
  }

  /**
   * @return the user visible name of preferences
   */
  public static String getPageDisplayName()
  {
    return Messages.OpenAIPreferences_Name;
  }

  @Override
  public String getId()
  {
    return PREFERENCES_ID;
  }

  private static class OpenAILocalSettingsProvider extends AbstractLocalSettingsProvider
  {

    /**
     * @param ctx service context
     */
    OpenAILocalSettingsProvider( IParasoftServiceContext ctx )
    {
      super( ctx );
    }

    @Override
    protected List<LocalSettingsKey> createLocalSettingsKeys()
    {
      List<LocalSettingsKey> keys = new ArrayList<>();
      // Each key uses identical store and local-settings names with the NORMAL type, and the two
      // API keys are listed the same way as the plain fields.
      keys.add( new LocalSettingsKey( "openai.provider", "openai.provider", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "openai.api.key", "openai.api.key", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "openai.organization.id", "openai.organization.id", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "openai.model", "openai.model", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "azure.openai.resource.name", "azure.openai.resource.name", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "azure.openai.deployment.id", "azure.openai.deployment.id", ILocalSettingsTypes.KeyType.NORMAL ) );
      keys.add( new LocalSettingsKey( "azure.openai.api.key", "azure.openai.api.key", ILocalSettingsTypes.KeyType.NORMAL ) );
      return keys;
    }
  }
}
