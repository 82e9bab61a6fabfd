/*
 * Overlays report-related local settings onto a preference store. patchWithLocalSettings first
 * lets PreferenceStoreUtil produce a patched store, then narrows the local settings to report keys
 * through KeysFilter. It then rewrites old key names through ReportSettings.OLD_KEY_MAPPING and
 * handleOldAssociationsKeys, and adds the result to that patched store. KeysFilter captures
 * ReportSettings.getAcceptedKeys() when it is built, so each getKeysFilter call reflects the
 * accepted keys at that moment.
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

public final class ReportPreferencePatcher {

  private ReportPreferencePatcher() {
    // prevents creation
  }

  public static IParasoftPreferenceStore patchWithLocalSettings( IParasoftPreferenceStore store,
                                                                 Properties lsProperties ) {
    // A null store yields null, and null or empty properties return the given store itself rather
    // than a patched copy.
    if( store == null ) {
      return null;
    }
    if( lsProperties == null || lsProperties.isEmpty() ) {
      return store;
    }

    IParasoftPreferenceStore oPatchedStore = PreferenceStoreUtil.patchWithLocalSettings( store, Collections.EMPTY_MAP, lsProperties );
    // Existing LocalSettings instances are used directly; plain Properties are wrapped so the key
    // filter can be applied.
    LocalSettings oLsProperties = lsProperties instanceof LocalSettings ?
    (LocalSettings)lsProperties :
    new LocalSettings( lsProperties );
    Properties oProperties = oLsProperties.getProperties( getKeysFilter() );

    // Old keys must be renamed before the properties are added, so the store receives values under
    // their current names.
    PreferenceStoreUtil.handleOldKeys( oProperties, ReportSettings.OLD_KEY_MAPPING );
    handleOldAssociationsKeys( oProperties );

    PreferenceStoreUtil.addPropertiesToStore( oPatchedStore, oProperties );
    return oPatchedStore;
  }

  /**
   * Supports old keys of the form 'report.assoc.url.<assoc_key>' by setting the association property if missing.
   * @param properties properties with key report values
   */
  private static void handleOldAssociationsKeys( Properties properties ) {
    // The loop walks a snapshot array of the keys, so setting properties inside it does not
    // disturb iteration over the live key set.
    for( Object oKey : properties.keySet().toArray() ) {
      String sKey = (String)oKey;
      if( sKey.startsWith( "report.assoc.url." ) ) {  //$NON-NLS-1$
        String sTag = sKey.substring( "report.assoc.url.".length() ); //$NON-NLS-1$
        if( !properties.containsKey( "report.assoc.url." + sTag ) ) { //$NON-NLS-1$
          // set property if missing
          properties.setProperty( "report.assoc.url." + sTag, properties.getProperty( sKey ) ); //$NON-NLS-1$
        }
      }
    }
  }

  /**
   * @return filter allowing all {@link ReportSettings report settings}
   */
  public static ILocalSettingsFilter getKeysFilter() {
    return new KeysFilter();
  }

  /**
   * Filter which allows only report settings keys.
   */
  private static final class KeysFilter implements ILocalSettingsFilter {

    private final Collection<String> _keys;

    public KeysFilter() {
      _keys = ReportSettings.getAcceptedKeys();
    }

    @Override
    public FilterResult accepts( String sKey ) {
      // IndexedKey reduces the raw key to its base key, and only that base is matched against the
      // accepted report keys.
      IndexedKey oKey = new IndexedKey( sKey );

      if( _keys.contains( oKey.getBaseKey() ) ) {
        return ACCEPTED;
      }

      String sPrefix = "report.assoc.url."; //$NON-NLS-1$
      // Association keys need a non-empty tag after the prefix: "report.assoc.url.tracker" is
      // accepted, while the bare prefix "report.assoc.url." falls through to NOTACCEPTED.
      if( sKey.startsWith( sPrefix ) && (sKey.length() > sPrefix.length()) ) {
        return ACCEPTED;
      }

      return NOTACCEPTED;
    }
  }

}
