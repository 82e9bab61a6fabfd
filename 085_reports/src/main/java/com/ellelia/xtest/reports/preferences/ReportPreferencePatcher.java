/*
 * Builds a patched report preference store from local settings properties. patchWithLocalSettings
 * first gets a patched store from PreferenceStoreUtil with an empty map. It then filters the
 * properties through KeysFilter to accepted report keys and tagged association URL keys, and maps
 * renamed keys through ReportSettings.OLD_KEY_MAPPING. Finally it writes the result into the
 * patched store, so only filtered and remapped values are added in that last step.
 */
package com.ellelia.xtest.reports.preferences;

import com.ellelia.xtest.common.preferences.IndexedKey;
import com.ellelia.xtest.common.preferences.PreferenceStoreUtil;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsFilter;
import com.ellelia.xtest.preference.api.localsettings.LocalSettings;
import com.ellelia.xtest.reports.ReportSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

/**
 * Class responsible for patching preference store accordingly to provided LS properties.
 */
public final class ReportPreferencePatcher {

  private ReportPreferencePatcher() {
  }

  /**
   * Patch Preference store's content using local settings. Preference store remains unchanged.
   * @param store preference store content to be patched
   * @param lsProperties properties from LS file
   * @return new instance of <i>IParasoftPreferenceStore</i> with patched values from the LS file 
   */
  public static IParasoftPreferenceStore patchWithLocalSettings( IParasoftPreferenceStore store, Properties lsProperties ) {
    // A null store yields null, and empty or null properties return the given store itself rather
    // than a new one.
    if( store == null ) {
      return null;
    }
    if( lsProperties == null || lsProperties.isEmpty() ) {
      return store;
    }

    IParasoftPreferenceStore patchedStore = PreferenceStoreUtil.patchWithLocalSettings(store, Collections.EMPTY_MAP, lsProperties);
    // Reuses the properties directly when they already are LocalSettings. The cast through Object
    // keeps the instanceof check compiling whether or not LocalSettings is a subtype of
    // Properties.
    LocalSettings localSettings = (((Object)lsProperties instanceof LocalSettings) ? (LocalSettings)(Object)lsProperties : new LocalSettings(lsProperties));
    Properties properties = localSettings.getProperties(getKeysFilter());

    //handle renamed keys
    PreferenceStoreUtil.handleOldKeys(properties, ReportSettings.OLD_KEY_MAPPING);

    // handle association URL keys
    handleOldAssociationsKeys(properties);

    PreferenceStoreUtil.addPropertiesToStore(patchedStore, properties);
    return patchedStore;
  }

  private static void handleOldAssociationsKeys( Properties properties ) {
    // Iterates over an array copy of the key set, so calling setProperty inside the loop cannot
    // disturb the iteration.
    for( Object aKey : properties.keySet().toArray() ) {
      String sKey = (String)aKey;
      if( sKey.startsWith("report.assoc.url.") ) {
        String sTag = sKey.substring("report.assoc.url.".length());
        if( !properties.containsKey( "report.assoc.url."+sTag) ){
          properties.setProperty("report.assoc.url."+sTag,properties.getProperty(sKey));
        }
      }
    }
  }

  private static final class KeysFilter implements ILocalSettingsFilter {
    private final Collection<String> _keys;

    public KeysFilter() {
      // The accepted keys are read once per filter instance.
      _keys = ReportSettings.getAcceptedKeys();
    }

    public FilterResult accepts( String sKey ) {
      // A key passes when its IndexedKey base key is among ReportSettings.getAcceptedKeys().
      IndexedKey key = new IndexedKey(sKey);
      if( _keys.contains(key.getBaseKey()) ) {
        return ILocalSettingsFilter.ACCEPTED;
      }

      final String sPrefix = "report.assoc.url.";
      // Association URL keys pass only when a tag follows the prefix. For example,
      // "report.assoc.url.bugs" is accepted, but the bare "report.assoc.url." is not.
      if( sKey.startsWith(sPrefix) && sKey.length() > sPrefix.length() ) {
        return ILocalSettingsFilter.ACCEPTED;
      }

      return ILocalSettingsFilter.NOTACCEPTED;
    }
  }

  /**
   * Each call returns a new filter, which reads the accepted keys again.
   */
  public static ILocalSettingsFilter getKeysFilter() {
    return new KeysFilter();
  }
}
