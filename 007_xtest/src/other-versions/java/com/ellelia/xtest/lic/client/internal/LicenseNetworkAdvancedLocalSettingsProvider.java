/*
 * Declares the local-settings keys for the advanced license-network options and migrates the
 * legacy license.network.enabled entry to license.network.use.specified.server.
 * createLocalSettingsKeys supplies the key list to the base provider, and one entry carries a
 * LicenseNetworkEnabledPatcher. The patcher converts values in both directions: from a Properties
 * set into the new key, and from a preference store back into Properties under the new key name.
 * patchStore first runs the base patching and then resets the legacy store key.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class LicenseNetworkAdvancedLocalSettingsProvider extends AbstractLocalSettingsProvider
{

  public LicenseNetworkAdvancedLocalSettingsProvider( IParasoftServiceContext context )
  {
    super( context );
  }

  @Override
  protected List<LocalSettingsKey> createLocalSettingsKeys()
  {
    // Each key pairs two names with a value type. Seven entries use the same name twice. The
    // use.specified.server name appears twice: once paired with the legacy license.network.enabled
    // name through the patcher, and once as an ordinary boolean key of its own.
    @SuppressWarnings("nls")
    List<LocalSettingsKey> keys = Arrays.asList(
      new LocalSettingsKey( 
        "license.network.url", 
        "license.network.url",
        ILocalSettingsTypes.KeyType.NORMAL ),
      new LocalSettingsKey( 
        "license.network.host", 
        "license.network.host",
        ILocalSettingsTypes.KeyType.NORMAL ),
      new LocalSettingsKey( 
        "license.network.port", 
        "license.network.port",
        ILocalSettingsTypes.KeyType.NORMAL ),
      new LocalSettingsKey( 
        "license.network.context.path", 
        "license.network.context.path",
        ILocalSettingsTypes.KeyType.NORMAL ),
      new LocalSettingsKey( 
        "license.network.auth.enabled", 
        "license.network.auth.enabled",
        ILocalSettingsTypes.KeyType.BOOLEAN ),
      new LocalSettingsKey( 
          "license.network.user", 
          "license.network.user",
          ILocalSettingsTypes.KeyType.NORMAL ),
      new LocalSettingsKey( 
          "license.network.password", 
          "license.network.password",
          ILocalSettingsTypes.KeyType.NORMAL ),
      new LocalSettingsKey(
          "license.network.use.specified.server",
          "license.network.enabled",
          ILocalSettingsTypes.KeyType.BOOLEAN,
          new LicenseNetworkEnabledPatcher(), null ),
      new LocalSettingsKey(
          "license.network.use.specified.server",
          "license.network.use.specified.server",
          ILocalSettingsTypes.KeyType.BOOLEAN ) );
    return keys;
  }
  
  @Override
  public void patchStore( IParasoftPreferenceStore store )
  {
    super.patchStore( store );
    // This runs after the base patching, so a stored legacy value is set back to its default. The
    // legacy key then no longer holds an explicit value beside the migrated one.
    if( store.contains( "license.network.enabled" ) ) {
      store.setToDefault( "license.network.enabled" );
    }
  }
  
  /**
   * Maps the legacy license.network.enabled key to license.network.use.specified.server.
   */
  public static class LicenseNetworkEnabledPatcher implements IKeyPatcher
  {

    @Override
    public boolean isStoreKeyRecognized( String sStoreKey )
    {
      return "license.network.enabled".equals( sStoreKey );
    }

    @Override
    public boolean isLocalsettingsKeyRecognized( String sLocalsettingsKey )
    {
      return "license.network.enabled".equals( sLocalsettingsKey );
    }

    @Override
    public Properties createPatchValue( Properties properties )
    {
      // A null input, an input that already has the new key, or an input without the legacy key
      // all give an empty result. For example, {license.network.enabled=true} yields
      // {license.network.use.specified.server=true}. If both keys are present, the result is
      // empty, so the existing new value is kept.
      Properties resultProperties = new Properties();
      if( properties != null 
          && !properties.containsKey( "license.network.use.specified.server" ) 
          && properties.containsKey( "license.network.enabled" ) ) {
        resultProperties.setProperty( 
            "license.network.use.specified.server",
            properties.getProperty( "license.network.enabled" ) );
      }
      return resultProperties;
    }

    @Override
    public Properties reversePatchValue( IParasoftPreferenceStore store )
    {
      Properties resultProperties = new Properties();
      // The new key is preferred and the legacy key is the fallback. Either value is read through
      // getBoolean and written back as "true" or "false", always under the new key name. A null
      // store, or a store with neither key, gives empty Properties.
      if( store != null ) {
        if( store.contains( "license.network.use.specified.server" ) ) {
          boolean bUseCustom = store.getBoolean( "license.network.use.specified.server" );
          resultProperties.setProperty( 
              "license.network.use.specified.server",
              String.valueOf( bUseCustom ) );
        }
        else if( store.contains( "license.network.enabled" ) ) {
          boolean bUseCustom = store.getBoolean( "license.network.enabled" );
          resultProperties.setProperty( 
              "license.network.use.specified.server",
              String.valueOf( bUseCustom ) );
        }
      }
      return resultProperties;
    }
  }
}
