/*
 * Declares which network-license preferences are carried between a preference store and local
 * settings. It also maps the older boolean "license.network.enabled" onto
 * "license.network.use.specified.server". Most keys use the same name on both sides. The legacy
 * name is handled by the nested patcher, which translates it forward when settings are read and
 * back when they are written.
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

  protected List<LocalSettingsKey> createLocalSettingsKeys()
  {
    // Nine entries; two of them involve "license.network.use.specified.server", one plain and one
    // linked to the legacy "license.network.enabled" through the patcher.
    List<LocalSettingsKey> keys = Arrays.asList( new LocalSettingsKey[] {
        new LocalSettingsKey( "license.network.url", "license.network.url", ILocalSettingsTypes.KeyType.NORMAL ),
        new LocalSettingsKey( "license.network.host", "license.network.host", ILocalSettingsTypes.KeyType.NORMAL ),
        new LocalSettingsKey( "license.network.port", "license.network.port", ILocalSettingsTypes.KeyType.NORMAL ),
        new LocalSettingsKey( "license.network.context.path", "license.network.context.path", ILocalSettingsTypes.KeyType.NORMAL ),
        new LocalSettingsKey( "license.network.auth.enabled", "license.network.auth.enabled", ILocalSettingsTypes.KeyType.BOOLEAN ),
        new LocalSettingsKey( "license.network.user", "license.network.user", ILocalSettingsTypes.KeyType.NORMAL ),
        new LocalSettingsKey( "license.network.password", "license.network.password", ILocalSettingsTypes.KeyType.NORMAL ),
        new LocalSettingsKey( "license.network.use.specified.server", "license.network.enabled", ILocalSettingsTypes.KeyType.BOOLEAN, new LicenseNetworkEnabledPatcher(), null ),
        new LocalSettingsKey( "license.network.use.specified.server", "license.network.use.specified.server", ILocalSettingsTypes.KeyType.BOOLEAN ) } );
    return keys;
  }

  @Override
  public void patchStore( IParasoftPreferenceStore store )
  {
    super.patchStore( store );
    // After the superclass patch has run, the legacy key is reset to its default, so only the
    // value under the new key remains in effect.
    if( store.contains( "license.network.enabled" ) ) {
      store.setToDefault( "license.network.enabled" );
    }
  }

  public static class LicenseNetworkEnabledPatcher implements IKeyPatcher
  {

    /**
     * Copies the legacy value to the new key only when the new key is absent:
     * {license.network.enabled=true} gives {license.network.use.specified.server=true}. If both
     * keys are present, or the input is null, the result is empty.
     */
    public Properties createPatchValue( Properties properties )
    {
      Properties resultProperties = new Properties();
      if( properties != null && (!properties.containsKey( "license.network.use.specified.server" )) && properties.containsKey( "license.network.enabled" ) ) {
        resultProperties.setProperty( "license.network.use.specified.server", properties.getProperty( "license.network.enabled" ) );
      }
      return resultProperties;
    }

    /**
     * Prefers the new key and falls back to the legacy key. Either value is read as a boolean and
     * written as "true" or "false" under the new name; if neither key exists, the result is empty.
     */
    public Properties reversePatchValue( IParasoftPreferenceStore store )
    {
      Properties resultProperties = new Properties();
      if( store != null ) {
        if( store.contains( "license.network.use.specified.server" ) ) {
          boolean bUseCustom = store.getBoolean( "license.network.use.specified.server" );
          resultProperties.setProperty( "license.network.use.specified.server", String.valueOf( bUseCustom ) );
        } else if( store.contains( "license.network.enabled" ) ) {
          boolean bUseCustom = store.getBoolean( "license.network.enabled" );
          resultProperties.setProperty( "license.network.use.specified.server", String.valueOf( bUseCustom ) );
        }
      }
      return resultProperties;
    }

    public boolean isLocalsettingsKeyRecognized( String sLocalsettingsKey )
    {
      // Only the legacy name is claimed by this patcher; the new key is handled by its plain
      // entry.
      return "license.network.enabled".equals( sLocalsettingsKey );
    }

    public boolean isStoreKeyRecognized( String sStoreKey )
    {
      return "license.network.enabled".equals( sStoreKey );
    }
  }

}
