/*
 * Answers whether a preference-store key belongs to local settings by gathering, on the first
 * query, the store keys and value patchers declared by the local settings providers of the
 * preferences found in the service context. isRegisteredStoreKey triggers initialize. initialize
 * hands each preferences object to registerProvider, which passes each of its keys to registerKey
 * to fill the two sets that later lookups read.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the registered keys from extension points and stores logic for keys patching.
 */
public final class LocalSettingsKeysCollector {
  private boolean _bInitialized = false;
  private IParasoftServiceContext _context = null;
  
  private final Set<String> _lsRegisteredKeys = new HashSet<>();
  private final Set<IKeyPatcher> _lsRegisteredPatchers = new HashSet<>();

  public LocalSettingsKeysCollector( IParasoftServiceContext context ) {
    _context = context;
  }

  public boolean isRegisteredStoreKey( String sKey ) {
    initialize();
    // An exact key match answers first. Patchers are asked only on a miss, and the result is false
    // when neither set accepts the key.
    if(_lsRegisteredKeys.contains( sKey )) {
      return true;
    }
    for( IKeyPatcher iKeyPatcher : _lsRegisteredPatchers ) {
      if(iKeyPatcher.isStoreKeyRecognized( sKey )) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Synchronized so concurrent first calls collect only once. The flag is raised before collecting
   * starts.
   */
  private synchronized void initialize() {
    if(_bInitialized) {
      return;
    }
    _bInitialized = true;
    List<IPreferences> preferencesList = PreferencesServiceUtil.getPreferencesWithLocalSettings( _context );
    for( IPreferences preferences: preferencesList ) {
      registerProvider( preferences );
    }
    
  }

  private void registerProvider( IPreferences lsPreferences ) {
    ILocalSettingsProvider lsProvider = lsPreferences.getLocalSettingsProvider();
    // Preferences without a provider contribute no keys.
    if(lsProvider == null) {
      return;
    }
    for (LocalSettingsKey lsKey : lsProvider.getKeys()) {
      registerKey( lsKey );
    }
  }

  private void registerKey( LocalSettingsKey lsKey ) {
    _lsRegisteredKeys.add( lsKey.getPreferenceStoreKey() );
    // Keys without a patcher add only their store key. A patcher instance shared by several keys
    // is held once in the set.
    if (lsKey.getValuePatcher() != null) {
      _lsRegisteredPatchers.add( lsKey.getValuePatcher() );
    }
  }

}
