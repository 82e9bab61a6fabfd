package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Base interface for preferences managers which exposes a preference store and a listener API.
 * <p>
 * Instances are obtained through the {@link Factory} interface.
 *
 */
public interface IPreferences extends IParasoftService {

  /**
   * Adds the given preference listener to be notified when any property of this store is changed.
   *
   * @param listener the listener to be added
   */
  public void addPreferencesListener( IPreferencesListener listener );

  /**
   * Removes the listener from this preferences manager.
   *
   * @param listener the listener to be removed
   */
  public void removePreferencesListener( IPreferencesListener listener );

  /**
   * Returns the displayable name for this preferences manager.
   *
   * @return this store's name
   */
  public String getDisplayName();

  /**
   * Returns the preferences ID uniquely identifying this store.
   *
   * @return the preferences ID
   */
  public String getId();

  /**
   * Returns the local settings provider this preferences manager is a part of.
   *
   * @return the parent local settings provider
   */
  public ILocalSettingsProvider getLocalSettingsProvider();

  /**
   * Returns the preference store managed by this preferences manager.
   *
   * @return this manager's preference store
   */
  public IParasoftPreferenceStore getStore();

  /**
   * Factory for obtaining represented preference stores.
   */
  public interface Factory extends IParasoftServiceFactory<IPreferences, IParasoftServiceContext> {}
}
