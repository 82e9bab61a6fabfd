/*
 * Keeps one lazily built preference store per instance and turns store changes on selected keys
 * into preferencesChanged calls to registered IPreferencesListeners. createStore fetches the
 * store, lets the local settings provider patch it, applies subclass defaults, then attaches one
 * PreferencesListener watching the local-settings keys plus any internal keys. That listener
 * notifies at once for a lone change, or once per group between beginPropertiesChange and
 * endPropertiesChange. Listener registration and store creation share this object's monitor, while
 * notification runs on a copy taken under that lock.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPropertiesGroupListener;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.preference.api.PreferenceChangeDisallowedException;
import com.ellelia.xtest.preference.api.PreferenceStoreKeysUtil;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractPreferences implements IPreferences{
  
  /**
   * Stays null until the first addPreferencesListener; while null there is nobody to notify.
   */
  protected List<IPreferencesListener> _preferencesListeners = null;
  
  private IParasoftServiceContext _context = null;
  private IParasoftPreferenceStore _store = null;
  private ILocalSettingsProvider _localSettingsProvider = null;
  
  protected AbstractPreferences( IParasoftServiceContext context, ILocalSettingsProvider localSettingsProvider ){
    _context = context;
    _localSettingsProvider = localSettingsProvider;
  }
  
  /**
   * Builds the store on the first call only; the lock keeps two threads from both running
   * createStore.
   */
  public synchronized IParasoftPreferenceStore getStore(){
    if( _store == null ){
      _store = createStore( _context );
    }
    return _store;
  }
  
  /**
   * Each key contributes its local-settings name, or its store name when that is null, and is
   * skipped when both are null; e.g. a key with local name "a" and store name "b" gives "a".
   */
  protected Set<String> getPreferencesKeys( List<LocalSettingsKey> lsKeys ){
    Set<String> keys = new HashSet<String>();
    for( LocalSettingsKey lsKey : lsKeys ){
      String sKey = lsKey.getLocalsettingsKey();
      if( sKey == null ){
        sKey = lsKey.getPreferenceStoreKey();
      }
      if( sKey != null ){
        keys.add( sKey );
      }
    }
    return keys;
  }
  
  //extra keys not in preference store
  protected Set<String> getInternalKeys(){
    // Returning null adds nothing to the watched set; subclasses return keys to be watched beyond
    // those of the local settings provider.
    return null;
  }

  /**
   * Hook with no body here; createStore calls it after the local settings patch and before any
   * listener is attached.
   */
  protected void setDefaultPreferences( IParasoftPreferenceStore store ){
  }
  
  protected IParasoftPreferenceStore createStore( IParasoftServiceContext context ){
    IParasoftPreferenceStore store = PreferencesServiceUtil.getPreferencesStore( _context );
    
    //patch store with local settings and setup listeners
    if( _localSettingsProvider != null ){
      _localSettingsProvider.patchStore( store );
    }
    
    setDefaultPreferences( store );
    
    Set<String> listenedKeys = new HashSet<String>();
    
    if( _localSettingsProvider != null ){
      List<LocalSettingsKey> lsKeys = _localSettingsProvider.getKeys();
      listenedKeys.addAll( getPreferencesKeys( lsKeys ) );
    }
    Set<String> internalKeys = getInternalKeys();
    if( internalKeys != null ){
      listenedKeys.addAll( internalKeys );
    }
    
    // When nothing is watched no listener is added, so store changes never reach
    // preferencesChanged.
    if( !listenedKeys.isEmpty() ){
      // The same object receives both group and single-change events, so both share its grouping
      // state.
      PreferencesListener listener = new PreferencesListener( listenedKeys );
      store.addPropertiesGroupListener( listener );
      store.addPropertyChangeListener( listener );
    }
    
    return store;
  }
  
  public IParasoftServiceContext getContext(){
    return _context;
  }
  
  @Override
  public ILocalSettingsProvider getLocalSettingsProvider(){
    return _localSettingsProvider;
  }
  
  @Override
  public synchronized void addPreferencesListener( IPreferencesListener listener ){
    if (_preferencesListeners == null) {
      getStore(); // instantiate the store because the store has listeners on local settings
      _preferencesListeners = new ArrayList<IPreferencesListener>();
    }
    _preferencesListeners.add( listener );
  }
  
  @Override
  public synchronized void removePreferencesListener( IPreferencesListener listener ){
    // Removing before any add does nothing.
    if( _preferencesListeners == null ){
      return;
    }
    _preferencesListeners.remove( listener );
  }
  
  /**
   * Listeners are called without holding this object's lock and on a snapshot, so a callback may
   * add or remove listeners without affecting the current round.
   */
  public void preferencesChanged(){
    Iterator<IPreferencesListener> listenersIterator = createSafeListenersIterator();
    if( listenersIterator == null ){
      return;
    }
    while( listenersIterator.hasNext() ) {
      IPreferencesListener listener = listenersIterator.next();
      listener.preferencesChanged();
    }
  }
  
  private synchronized Iterator<IPreferencesListener> createSafeListenersIterator(){
    if( _preferencesListeners == null ){
      return null;
    }
    // The HashSet copy drops duplicate registrations, so a listener added twice is notified once
    // per change, and call order need not follow registration order.
    HashSet<IPreferencesListener> result = new HashSet<IPreferencesListener>( _preferencesListeners );
    return result.iterator();
  }
  
  protected class PreferencesListener implements IParasoftPropertiesGroupListener, IParasoftPropertyChangeListener{

    private final Set<String> _keys;
    
    private final Set<String> _collectedProperties = new HashSet<String>();
    
    private boolean _bGroup = false;
    
    public PreferencesListener( Set<String> keys ){
      _keys = keys;
    }

    @Override
    public void propertyChange( ParasoftPropertyChangeEvent event ){
      // Event names are mapped to their public form before being matched against the watched keys.
      String sProperty = PreferenceStoreKeysUtil.toPublicKey( event.getProperty() );
      if( ! _keys.contains( PreferenceStoreKeysUtil.toPublicKey( sProperty ) ) ) {
        return;
      }
      // Inside a group the change is only recorded; endPropertiesChange then fires a single
      // notification.
      if( _bGroup ) {
        _collectedProperties.add( sProperty );
      } else {
        preferencesChanged();
      }
    }
    
    @Override
    public void beginPropertiesChange() throws PreferenceChangeDisallowedException{
      _bGroup = true;
      // Each group starts with an empty record, dropping anything left from an earlier group.
      _collectedProperties.clear();
    }

    @Override
    public void endPropertiesChange(){
      _bGroup = false;
      // A group with no watched changes ends without notifying.
      if( _collectedProperties.isEmpty() ) {
        return;
      }
      preferencesChanged();
      _collectedProperties.clear();
    }
    
  }
}
