package com.ellelia.xtest.common.ui.configs.manager;

import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.preference.api.IPreferencesListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows to manipulate favorites, history and the active configuration.
 * 
 */
public class ConfigInfoManager {

  /**
   * Created lazily under the class lock in getInstance; the protected constructor lets subclasses
   * bypass it.
   */
  private static ConfigInfoManager _instance;
  private final FavoritesStorage _favs;
  private final HistoryStorage _history;
  private final ActiveConfigStorage _activeConfigStorage;
  private final List<IConfigInfoChangedListener> _configsChangedlisteners = new ArrayList<IConfigInfoChangedListener>();

  /**
   * @return single instance of the class
   */
  public synchronized static ConfigInfoManager getInstance() {
    if( _instance == null ) {
      _instance = new ConfigInfoManager( UIServiceContext.get() );
    }
    return _instance;
  }

  protected ConfigInfoManager( UIServiceContext uiContext ) {
    _favs = new FavoritesStorage( uiContext );
    _history = new HistoryStorage( uiContext );
    _activeConfigStorage = new ActiveConfigStorage( uiContext );

    // Any preference change is reported as an active-config change, even a change to favorites or
    // history. Listeners may therefore get two calls for one edit.
    uiContext.addPreferencesListener( new IPreferencesListener(){
      
      @Override
      public void preferencesChanged() {
        notifyActiveConfigChanged();
      }
    } );
  }

  /**
   * Gets active config
   * 
   * @return current active configuration
   */
  public ConfigInfo getActiveConfig() {
    return _activeConfigStorage.getActive();
  }

  /**
   * Gets default active config
   * 
   * @return default active configuration
   */
  public ConfigInfo getDefaultActiveConfig() {
    return _activeConfigStorage.getDefaultActive();
  }

  /**
   * Set active config.
   * @param newConfig New active config.
   */
  public void setActiveConfig( ConfigInfo newConfig ) {
    // The store is written before listeners run, so listeners that read getActiveConfig see the
    // new value.
    _activeConfigStorage.setActive( newConfig );
    notifyActiveConfigChanged();
  }

  /**
   * @return list of last selected configurations
   */
  public List<ConfigInfo> getRunHistory() {
    return _history.get();
  }

  /**
   * Adds given configuration to history.
   * 
   * @param test
   *            configuration to be added
   */
  public void addToHistory( ConfigInfo test ) {
    // Listeners are always notified, even when the entry was already first in history.
    _history.add( test );
    notifyConfigsChanged();
  }

  /**
   * Adds listener for config info events
   * @param listener Listener
   */
  public void addConfigInfoListener( IConfigInfoChangedListener listener ){
    // The same lock guards iteration in the notify methods. A listener that adds another listener
    // while being notified gets a ConcurrentModificationException.
    synchronized( _configsChangedlisteners ) {
      _configsChangedlisteners.add( listener );      
    }
  }

  /**
   * Removes given configuration from history
   * 
   * @param test
   *            configuration to be removed
   * @return true if the configuration was removed false if the configuration did not exist
   */
  public boolean removeFromHistory( ConfigInfo test ) {
    if( _history.remove( test ) ) {
      notifyConfigsChanged();
      return true;
    }
    return false;
  }

  public void clearHistory() {
    if( _history.removeAll() ) {
      notifyConfigsChanged();
    }
  }

  public boolean isFavourite( ConfigInfo info ) {
    return getFavorites().contains( info );
  }

  public boolean isHistory( ConfigInfo info ) {
    return getRunHistory().contains( info );
  }

  /**
   * @return list of favorite configurations
   */
  public List<ConfigInfo> getFavorites() {
    return _favs.get();
  }

  /**
   * Overwrites the old favorites with given favorites
   * 
   * @param favList
   *            list of favorites to be set
   */
  public void setFavorites( List<ConfigInfo> favList ) {
    _favs.set( favList );
    notifyConfigsChanged();
  }

  /**
   * Sets configuration as favorite configurations. Keeps the order in favorite configurations list.
   * 
   * @param slot
   *            1-based slot number. To add a new favorite configuration at the end use value of -1
   * @param fav
   *            configuration to be added to favorites. When null entry at designated slot is to be
   *            removed
   * @return slot at which the configuration was stored, or -1 if the configuration could not be stored
   */
  public int setFavorite( int slot, ConfigInfo fav ) {
    int index = _favs.set( slot, fav );
    // Listeners are notified even when -1 is returned and nothing changed.
    notifyConfigsChanged();
    return index;
  }

  /**
   * Removes given configuration from favorites
   * 
   * @param fav
   *            configuration to be removed from favorites
   * @return true if the configuration was removed, false if the configuration did not exist
   */
  public boolean removeFromFavorites( ConfigInfo fav ) {
    if( _favs.remove( fav ) ) {
      notifyConfigsChanged();
      return true;
    }
    return false;
  }

  /**
   * @return number of available slots for favorite configurations
   */
  public int getFavoritesSlots() {
    return FavoritesStorage.LIMIT;
  }

  public void handleConfigDeleted( ConfigInfo deletedConfig ) {
    // Both removals run before the check; combining them with || would short-circuit and skip the
    // history removal.
    boolean bRemovedFromFavs = _favs.remove( deletedConfig );
    boolean bRemovedFromHist = _history.remove( deletedConfig );
    if( bRemovedFromFavs || bRemovedFromHist ){
      notifyConfigsChanged();
    }
  }

  public void handleConfigRenamed( ConfigInfo oldConfig, ConfigInfo newConfig ) {
    // Both replacements run unconditionally for the same reason as in handleConfigDeleted.
    boolean bRenamedInFavs = _favs.replace( oldConfig, newConfig );
    boolean bRenamedInHist = _history.replace( oldConfig, newConfig );
    if( bRenamedInFavs || bRenamedInHist ){
      notifyConfigsChanged();
    }
  }

  private void notifyConfigsChanged() {
    synchronized (_configsChangedlisteners) {
      for (IConfigInfoChangedListener configsChangedListener : _configsChangedlisteners) {
        configsChangedListener.configInfoChanged();
      }
    }
  }
  
  private void notifyActiveConfigChanged() {
    synchronized (_configsChangedlisteners) {
      for (IConfigInfoChangedListener configsChangedListener : _configsChangedlisteners) {
        configsChangedListener.activeConfigChanged();
      }
    }
  }
  
}
