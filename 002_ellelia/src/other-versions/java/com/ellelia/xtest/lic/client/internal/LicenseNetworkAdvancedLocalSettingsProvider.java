package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes.KeyType;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Maps the network-license local settings keys to preference store keys and migrates the old
 * license.network.enabled key to license.network.use.specified.server.
 */
public class LicenseNetworkAdvancedLocalSettingsProvider extends AbstractLocalSettingsProvider {
   public LicenseNetworkAdvancedLocalSettingsProvider( IParasoftServiceContext context ) {
      super( context );
   }

   @Override
   protected List<LocalSettingsKey> createLocalSettingsKeys() {
      // Both entries for license.network.use.specified.server are needed: the first reads the old
      // local settings key through the patcher, the second reads the new key directly.
      List<LocalSettingsKey> keys = Arrays.asList( //
         new LocalSettingsKey( "license.network.host",
            "license.network.host", KeyType.NORMAL ),
         new LocalSettingsKey( "license.network.port",
            "license.network.port", KeyType.NORMAL ),
         new LocalSettingsKey( "license.network.context.path",
            "license.network.context.path", KeyType.NORMAL ),
         new LocalSettingsKey( "license.network.auth.enabled",
            "license.network.auth.enabled", KeyType.BOOLEAN ),
         new LocalSettingsKey( "license.network.user",
            "license.network.user", KeyType.NORMAL ),
         new LocalSettingsKey( "license.network.password",
            "license.network.password", KeyType.NORMAL ),
         // The old license.network.enabled key is moved to license.network.use.specified.server;
         // the patcher translates its value to and from the preference store.
         new LocalSettingsKey( "license.network.use.specified.server",
            // The moved key, getting the old value
            "license.network.enabled", KeyType.BOOLEAN, new LicenseNetworkEnabledPatcher(),
            null ),
         new LocalSettingsKey( "license.network.use.specified.server",
            // The new key
            "license.network.use.specified.server", KeyType.BOOLEAN ) );
      return keys;
   }

   /**
    * To not have traces of the old moved key in the preference store the value must be 
    * removed from the store.
    */
   @Override
   public void patchStore( IParasoftPreferenceStore store ) {
      // The base class patches first, so the old key's value is already copied to the new key
      // before it is reset below.
      super.patchStore( store );

      // Resetting only when present avoids touching a store that never had the old key.
      if( store.contains( "license.network.enabled" ) ) {
         store.setToDefault( "license.network.enabled" );
      }
   }

   /**
   * The implementation of an IKeyPatcher able to manage the 
   * translation to and from preference store of the value of the key that has been moved.
   */
   public static class LicenseNetworkEnabledPatcher implements IKeyPatcher {
      @Override
      public Properties createPatchValue( Properties properties ) {
         Properties resultProperties = new Properties();
         // An explicit new key wins over the old one; for example, enabled=true with
         // use.specified.server=false keeps false.
         if( null != properties ) {
            //only set the new key if localsettings hasn't defined it 
            if( !properties.containsKey( "license.network.use.specified.server" )
               && properties.containsKey( "license.network.enabled" ) ) {
               resultProperties.setProperty( "license.network.use.specified.server",
                  properties.getProperty( "license.network.enabled" ) );
            }
         }
         return resultProperties;
      }

      @Override
      public Properties reversePatchValue( IParasoftPreferenceStore store ) {
         Properties resultProperties = new Properties();
         boolean bUseCustom;
         if( null != store ) {
            if( store.contains( "license.network.use.specified.server" ) ) {
               bUseCustom = store.getBoolean( "license.network.use.specified.server" );
               resultProperties.setProperty( "license.network.use.specified.server",
                  String.valueOf( bUseCustom ) );
            } else if( store.contains( "license.network.enabled" ) ) {
               bUseCustom = store.getBoolean( "license.network.enabled" );
               resultProperties.setProperty( "license.network.use.specified.server",
                  String.valueOf( bUseCustom ) );
            }
         }
         return resultProperties;
      }

      @Override
      public boolean isLocalsettingsKeyRecognized( String sLocalsettingsKey ) {
         return "license.network.enabled".equals( sLocalsettingsKey );
      }

      @Override
      public boolean isStoreKeyRecognized( String sStoreKey ) {
         return "license.network.enabled".equals( sStoreKey );
      }
   }
}
