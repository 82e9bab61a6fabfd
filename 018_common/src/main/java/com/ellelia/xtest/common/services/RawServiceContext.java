package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.Properties;

/**
 * Service context which enables service implementations to access a stored set
 * of preferences and a preference store.
 */
public class RawServiceContext extends DefaultServicesContainer implements IStorableServiceContext {

  private final Properties _preferences;
  private final IParasoftPreferenceStore _store;

  /**
   * Constructor with empty Properties.
   */
  public RawServiceContext() {
    this(new Properties());
  }

  public RawServiceContext(Properties preferences) {
    // Without an explicit store, each context gets the store from
    // PPreferenceStore.getCleanInstance.
    this(preferences, PPreferenceStore.getCleanInstance());
  }

  /**
   * Constructor with  empty Properties and an IParasoftPreferenceStore.
   * @param store the store to be used by this context.
   */
  public RawServiceContext(IParasoftPreferenceStore store) {
    this(new Properties(), store);
  }

  /**
   * Both arguments are kept as given, not copied, so later changes to the Properties object show
   * through getPreferences.
   */
  public RawServiceContext(Properties preferences, IParasoftPreferenceStore store) {
    super();
    _preferences = preferences;
    _store = store;
  }

  @Override
  public Properties getPreferences() {
    return _preferences;
  }

  @Override
  public IParasoftPreferenceStore getStore() {
    return _store;
  }

}
