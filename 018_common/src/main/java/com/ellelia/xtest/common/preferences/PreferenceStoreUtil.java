package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceChangeDisallowedException;
import com.ellelia.xtest.preference.api.PreferenceStoreKeysUtil;
import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;
import com.ellelia.xtest.preference.api.localsettings.KeyPatcherUtil;
import com.ellelia.xtest.preference.api.localsettings.LocalSettings;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class PreferenceStoreUtil {

  private PreferenceStoreUtil() {
  }

  /**
   * Patches preference store with local settings Note: All keys from local settings will be
   * injected into preference store, to keep preference store clean (without keys which are not
   * necessary) it will be copied to the new store (with same set of default settings). Be
   * aware that you should pass copied store if you want keep original one.
   * @param store - the original store
   * @param lsKeys - list of keys which can be injected to preference store
   * @param localSettings - set of key-values
   * @return preference store - possibly modified preference store
   */
  public static IParasoftPreferenceStore patchWithLocalSettings( IParasoftPreferenceStore store,
                                                                List<LocalSettingsKey> lsKeys,
                                                                Properties localSettings ) {
    // Null or empty local settings return the same store untouched, with no copy made.
    if( (localSettings != null) && !localSettings.isEmpty() ) {
      Map<String, String> obsoleteKeysMap = new HashMap<String, String>();

      Map keysMapping = new HashMap();
      for( LocalSettingsKey lsKey : lsKeys ) {
        // Keys not marked as mapped to local settings contribute nothing, including their
        // deprecated aliases.
        if( !lsKey.isLocalsettingsMapped() ) {
          continue;
        }
        String sPreferenceStoreKey = lsKey.getPreferenceStoreKey();
        IKeyPatcher valuePatcher = lsKey.getValuePatcher();
        if( valuePatcher != null ) {
          // A patcher is registered under every local settings key it reports for these settings,
          // so several map entries may point to the same patcher.
          List<String> patchedKeys = KeyPatcherUtil.getPatchedKeys( valuePatcher, localSettings );
          for( String sKey : patchedKeys ) {
            keysMapping.put( sKey, valuePatcher );
          }
        }
        else {
          keysMapping.put( lsKey.getLocalsettingsKey(), sPreferenceStoreKey );
        }
        String[] asDeprecatedLocalsettingsKeys = lsKey.getDeprecatedLocalsettingsKeys();
        if( asDeprecatedLocalsettingsKeys != null ) {
          // Each deprecated key maps to the same store key as its current key, so both forms in
          // one file collide and are reported as a conflict.
          for( String sDeprecetedLSKey : asDeprecatedLocalsettingsKeys ) {
            //obsolete -> new key
            obsoleteKeysMap.put( sDeprecetedLSKey, lsKey.getLocalsettingsKey() );
            //obsolete -> mapped preference key
            keysMapping.put( sDeprecetedLSKey, sPreferenceStoreKey );
          }
        }
      }
      // Always keeps the passed store, so callers wanting the original unchanged must pass a copy.
      return patchWithLocalSettings( store, keysMapping, localSettings, obsoleteKeysMap, true );
    }
    return store;
  }

  /**
   * Patches preference store with local settings. See details in patchWithLocalSettings(IParasoftPreferenceStore,Map,Properties)
   * @param store - the original store
   * @param keysMapping - mapping between localsettings keys and preference store keys
   * @param localSettings - local settings
   * @param bKeepStore - indicate if preference store should be kept in result
   * @return patched store
   */
  public static IParasoftPreferenceStore patchWithLocalSettings( IParasoftPreferenceStore store,
                                                                 Map keysMapping,
                                                                 Properties localSettings,
                                                                 Map<String, String> obsoleteKeysMap,
                                                                 boolean bKeepStore ) {
    return patchWithLocalSettings( store, keysMapping, new HashSet(), localSettings, obsoleteKeysMap, bKeepStore );
  }

  /**
   * Patches preference store with local settings Note: All keys from local settings will be
   * injected into preference store, to keep preference store clean (without keys which are not
   * necessary) it will be copied to the new store (with same set of default settings). Be
   * aware that you should pass copied store if you want keep original one.
   * @param store - the original store
   * @param keysMapping - mapping between localsettings keys and preference store keys
   * @param localSettings - local settings
   * @return patched store
   */
  public static IParasoftPreferenceStore patchWithLocalSettings( IParasoftPreferenceStore store,
                                                                 Map keysMapping,
                                                                 Properties localSettings ) {
    // In command line mode the passed store itself is patched; otherwise a fresh copy is built.
    return patchWithLocalSettings( store, keysMapping, localSettings, UApplication.isCommandLineMode() );
  }

  /**
   * Patches preference store with local settings. See details in patchWithLocalSettings(IParasoftPreferenceStore,Map,Properties)
   * @param store - the original store
   * @param keysMapping - mapping between localsettings keys and preference store keys
   * @param localSettings - local settings
   * @param bKeepStore - indicate if preference store should be kept in result
   * @return patched store
   */
  public static IParasoftPreferenceStore patchWithLocalSettings( IParasoftPreferenceStore store,
                                                                 Map keysMapping,
                                                                 Properties localSettings,
                                                                 boolean bKeepStore ) {
    return patchWithLocalSettings( store, keysMapping, new HashSet(), localSettings, new HashMap(), bKeepStore );
  }

  /**
   * The method all other patchWithLocalSettings() overloads delegate to. It splits the given
   * keysMapping into plain string key mappings and key patchers.
   */
  public static IParasoftPreferenceStore patchWithLocalSettings( IParasoftPreferenceStore store,
                                                                 Map keysMapping,
                                                                 Set<IKeyPatcher> keyPatchers,
                                                                 Properties localSettings,
                                                                 Map<String, String> obsoleteKeysMap,
                                                                 boolean bKeepStore ) {
    if( (localSettings != null) && !localSettings.isEmpty() ) {
      Map<String, String> keysMap = extractStringMap( keysMapping );
      Set<IKeyPatcher> allKeyPatchers = new HashSet<IKeyPatcher>( keyPatchers );
      allKeyPatchers.addAll( extractKeyPatchers( keysMapping ) );

      Set<String> keys = new HashSet<String>( keysMap.keySet() );

      // check and add keys included in patchers
      keys.addAll( getPatchersKeys( allKeyPatchers, localSettings ) );

      // Reuses the argument when it already is LocalSettings, otherwise wraps it so getProperties
      // can filter by accepted keys.
      LocalSettings ls = localSettings instanceof LocalSettings ? (LocalSettings)localSettings
                                                               : new LocalSettings( localSettings );
      String[] asAcceptedKeys = keys.toArray( new String[keys.size()] );
      // Only keys known to the mapping or produced by a patcher are taken from the local settings;
      // everything else in them is ignored.
      Properties properties = ls.getProperties( asAcceptedKeys );

      IParasoftPreferenceStore newStore = getNewStore( store, bKeepStore );
      Set<String> debugSet = new HashSet<String>();

      Set<IKeyPatcher> usedPatchers = new HashSet<IKeyPatcher>();

      // patch store keys before normal values (to allow overwriting)
      try {
        // If batching is disallowed, the changes are still applied one by one; only the failure to
        // group them is logged.
        newStore.beginPropertiesGroupChange(); // batch all changes
      }
      catch( PreferenceChangeDisallowedException e1 ) {
        Logger.getLogger().debug( e1 );
      }

      // Patchers run before plain keys so that a plain key mapped to the same store key is applied
      // afterwards and overwrites the patcher's value.
      for( IKeyPatcher patcher : allKeyPatchers ) {
        patchKeys( newStore, usedPatchers, debugSet, properties, ls, patcher );
      }
      // Recomputed against the filtered properties, not the raw local settings, so that only
      // patcher keys actually present in the accepted subset are dropped before plain mapping.
      Set<String> patchersKeys = getPatchersKeys( allKeyPatchers, properties );
      for( String patcherKey : patchersKeys ) {
        properties.remove( patcherKey ); // remove values of store keys
      }
      for( Enumeration existingKeys = properties.keys(); existingKeys.hasMoreElements(); ) {
        String sKey = (String)existingKeys.nextElement();

        String sMappedKey = keysMap.get( sKey );
        // keysMap holds only String mappings, so a null here means the key came through a patcher
        // or was never mapped with a String value.
        if( sMappedKey == null ) {
          Object originalMappedValue = keysMapping.get( sKey );
          if( originalMappedValue instanceof IKeyPatcher ) {
            Logger.getLogger().debug( "Key should be already handled by key patcher" );
            continue;
          }
          Logger.getLogger().warn( "Mapped key was null" );
          // Since keysMap was built from the String values of keysMapping, this fallback finds
          // nothing new in practice and sMappedKey stays null.
          if( originalMappedValue instanceof String ) {
            sMappedKey = (String)originalMappedValue;
          }
        }

        String sValue = properties.getProperty( sKey );
        // When two local settings keys map to one store key, the first one seen wins; enumeration
        // order of Properties is unspecified, so which key wins is not fixed.
        if( debugSet.contains( sMappedKey ) ) {
          String sMessage = "Two keys mapped to " + sMappedKey + '.';
          // addKeyInfo may itself write sValue to the store, so in that branch the later key
          // overwrites the first one.
          sMessage += addKeyInfo( obsoleteKeysMap, newStore, sKey, sMappedKey, sValue );
          Logger.getLogger().warn( sMessage );
        }
        else {
          debugSet.add( sMappedKey );
          String sOldValue = newStore.getString( sMappedKey );
          // Writes only when the value changes, so unchanged keys keep their current user/default
          // state and the private cache key is not reset needlessly.
          if( !UString.equals( sOldValue, sValue ) ) {
            Logger.getLogger().debug( "Setting: " + sKey + " mapped to storage key: " + sMappedKey );
            newStore.setValue( sMappedKey, sValue );
            newStore.setToDefault( PreferenceStoreKeysUtil.toPrivateKey( sMappedKey ) );
          }
        }
      }
      // Called even when beginPropertiesGroupChange failed above.
      newStore.endPropertiesGroupChange();
      return newStore;
    }
    return store;
  }

  private static String addKeyInfo( Map<String, String> obsoleteKeysMap,
                                    IParasoftPreferenceStore newStore,
                                    String sKey,
                                    String sMappedKey,
                                    String sValue ) {
    String sMessage;
    if( obsoleteKeysMap != null ) {
      String sCurrentKey = obsoleteKeysMap.get( sKey );
      //2 keys with the same values are in the properties file. One of them is deprecated.
      //Use key from obsoleteKeysMap
      if( sCurrentKey != null ) {
        sMessage = " Properties file contains the same value in two formats."
                   + " Deprecated key: " + sKey + ", new key: " + sCurrentKey;
      }
      else {
        // Reached only when sKey is not itself a deprecated key, so the current-format value is
        // written over whatever the deprecated key set earlier.
        newStore.setValue( sMappedKey, sValue );
        for( Map.Entry<String, String> entry : obsoleteKeysMap.entrySet() ) {
          String sObsoleteKey = entry.getKey();
          String sNewKey = entry.getValue();
          if( sKey.equals( sNewKey ) ) {
            sMessage = " Properties file contains the same value in two formats."
                       + " Deprecated key: " + sObsoleteKey + ", new key: " + sKey;
            return sMessage;
          }
        }
        sMessage = " Key: " + sKey;
      }
    }
    else {
      sMessage = " Key: " + sKey;
    }
    return sMessage;
  }

  private static Set<String> getPatchersKeys( Set<IKeyPatcher> keyPatchers, Properties localSettings ) {
    Set<String> result = new HashSet<String>();
    for( IKeyPatcher patcher : keyPatchers ) {
      List<String> patcherKeys = KeyPatcherUtil.getPatchedKeys( patcher, localSettings );
      if( patcherKeys != null ) {
        result.addAll( patcherKeys );
      }
    }
    return result;
  }

  private static IParasoftPreferenceStore getNewStore( IParasoftPreferenceStore store, boolean bKeepStore ) {
    IParasoftPreferenceStore result = null;
    // The copy gets the same defaults and explicitly set values, so patched keys do not leak into
    // the original store.
    if( !bKeepStore ) {
      result = PPreferenceStore.getCleanInstance();
      for( String sPreferenceName : store.defaultPreferenceNames() ) {
        result.setDefault( sPreferenceName, store.getDefaultString( sPreferenceName ) );
      }
      for( String sPreferenceName : store.preferenceNames() ) {
        result.setValue( sPreferenceName, store.getString( sPreferenceName ) );
      }
    }
    else {
      result = store;
    }
    return result;
  }

  /**
   * Values that are not Strings, such as key patchers, are skipped here and picked up by
   * extractKeyPatchers.
   */
  private static Map<String, String> extractStringMap( Map<String, Object> keysMapping ) {
    Map<String, String> result = new HashMap<String, String>();
    for( Map.Entry<String, Object> entry : keysMapping.entrySet() ) {
      Object value = entry.getValue();
      if( value instanceof String ) {
        result.put( entry.getKey(), (String)value );
      }
    }
    return result;
  }

  private static Set<IKeyPatcher> extractKeyPatchers( Map keysMapping ) {
    Set<IKeyPatcher> result = new HashSet<IKeyPatcher>();
    for( Iterator<Object> keyValuesIterator = keysMapping.values().iterator(); keyValuesIterator.hasNext(); ) {
      Object value = keyValuesIterator.next();
      if( value instanceof IKeyPatcher ) {
        result.add( (IKeyPatcher)value );
      }
    }
    return result;
  }

  private static void patchKeys( IParasoftPreferenceStore newStore,
                                 Set<IKeyPatcher> usedPatchers,
                                 Set<String> debugSet,
                                 Properties properties,
                                 LocalSettings ls,
                                 IKeyPatcher patcher ) {
    // A patcher reachable through several keys of keysMapping or through keyPatchers is applied at
    // most once per call, tracked in usedPatchers.
    if( usedPatchers.contains( patcher ) ) {
      return; // already processed
    }
    usedPatchers.add( patcher );

    List<String> localsettingKeys = KeyPatcherUtil.getPatchedKeys( patcher, properties );
    Properties valueProperties = patcher instanceof IKeyPatcherExtended
                                                                       ? ((IKeyPatcherExtended)patcher).createPatchValue( properties,
                                                                                                                          ls )
                                                                       : patcher.createPatchValue( properties );
    if( valueProperties != null ) {

      // debugSet is shared with the plain-key loop, so a local settings key claimed by a patcher
      // makes a later plain key with the same name log a conflict instead of being written.
      for( String key : localsettingKeys ) {
        if( debugSet.contains( key ) ) {
          Logger.getLogger()
                .error( "Two keys mapped to "
                        + key
                        + ". Properties file contains the same value in two formats." );
        }
        debugSet.add( key );
      }

      Set<Map.Entry<Object, Object>> entrySet = valueProperties.entrySet();
      for( Map.Entry<Object, Object> entry : entrySet ) {
        String sPropKey = (String)entry.getKey();
        String sPropValue = (String)entry.getValue();

        // Clear cached value:
        newStore.setToDefault( PreferenceStoreKeysUtil.toPrivateKey( sPropKey ) );

        // The marker value resets the key to its default instead of storing the marker text
        // literally.
        if( "$$DEFAULT$$".equals( sPropValue ) ) {
          newStore.setToDefault( sPropKey );
        }
        else {
          newStore.setValue( sPropKey, sPropValue );
        }
      }
    }
  }

  /**
   * Modifies the state of the preference store to keep sKey=newVal. If sKey=oldVal was set, new
   * sKey=newVal is added, the previous one is removed. Does nothing if there is no old value.
   */
  public static void handleOldKeys( IParasoftPreferenceStore store, Map<String, String> keysMapping ) {
    for( String sKey : store.preferenceNames() ) {
      String sNewKey = keysMapping.get( sKey );
      // Keys mapped to themselves or not mapped are left alone; an existing value under the new
      // key is never overwritten, but the old key is reset either way.
      if( !UObject.equals( sNewKey, sKey ) && (sNewKey != null) ) {
        if( !store.contains( sNewKey ) ) {
          store.setValue( sNewKey, store.getString( sKey ) );
        }
        store.setToDefault( sKey );
      }
    }
  }

  /**
   * Modifies the properties to keep newKey=value. If oldKey=value is set, the new
   * key=value is added, the previous one is not removed. Does nothing if there is no old
   * value.
   */
  public static void handleOldKeys( Properties properties, Map<String, String> keysMapping ) {
    // Iterates over a snapshot array because setProperty adds keys to the same Properties during
    // the loop.
    for( Object aKey : properties.keySet().toArray() ) {
      String sKey = (String)aKey;
      String sNewKey = keysMapping.get( sKey );
      if( sNewKey != null ) {
        if( !properties.containsKey( sNewKey ) ) {
          properties.setProperty( sNewKey, properties.getProperty( sKey ) );
        }
      }
    }
  }

  public static void addPropertiesToStore( IParasoftPreferenceStore store, Properties properties ) {
    for( Enumeration keys = properties.keys(); keys.hasMoreElements(); ) {
      String sKey = (String)keys.nextElement();
      String sValue = properties.getProperty( sKey );
      store.setValue( sKey, sValue );
    }
  }

  public static Properties toProperties( IParasoftPreferenceStore store ) {
    return toProperties( store, true );
  }

  public static Properties toProperties( IParasoftPreferenceStore store, boolean bIncludeDefaults ) {
    Properties props = new Properties();

    if( bIncludeDefaults ) {
      // First set default values 
      for( String sKey : store.defaultPreferenceNames() ) {
        props.setProperty( sKey, store.getString( sKey ) );
      }
    }
    // Add user-changed values
    for( String sKey : store.preferenceNames() ) {
      props.setProperty( sKey, store.getString( sKey ) );
    }

    return props;
  }

  public static boolean equals( IParasoftPreferenceStore store1, IParasoftPreferenceStore store2 ) {
    String[] asKeys1 = store1.preferenceNames();
    String[] asKeys2 = store2.preferenceNames();
    // Only key sets are compared, not defaults; two stores differing only in defaults count as
    // equal.
    if( (asKeys1 != null) && (asKeys2 != null) ) {
      if( asKeys1.length != asKeys2.length ) {
        return false;
      }
      for( String sKey : asKeys1 ) {
        if( !store2.contains( sKey ) ) {
          return false;
        }
        String sValue1 = store1.getString( sKey );
        String sValue2 = store2.getString( sKey );
        if( !UObject.equals( sValue1, sValue2 ) ) {
          return false;
        }
      }
      return true;
    }
    // Reached when at least one array is null; true only when both are null.
    if( asKeys1 == asKeys2 ) {
      return true;
    }
    return false;
  }

  public static void setToDefault( IParasoftPreferenceStore store ) {
    // Resets only keys with explicitly set values; defaults remain as they are.
    for( String sKey : store.preferenceNames() ) {
      store.setToDefault( sKey );
    }
  }
}
