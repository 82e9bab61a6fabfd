/*
 * Serves the preference store and the result factories manager, creating each on first request and
 * returning the same cached instance afterward.
 */
package com.ellelia.xtest.results.internal;

import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IPreferenceStoreFactory;
import com.ellelia.xtest.results.factory.IResultFactoriesManager;
import com.ellelia.xtest.results.xapi.IResultsCore;

/**
 * {@link IResultsCore} implementation to be used inside Xtest engine.
 *
 */
public class DefaultResultsCore
  implements IResultsCore
{

  private IParasoftPreferenceStore _preferencesStore = null;
  private ResultFactoriesManager _factoriesManager = null;


  /**
   * Synchronized on this object, so concurrent first calls create only one store, and it shares
   * that lock with getFactoriesManagerImpl.
   */
  public synchronized IParasoftPreferenceStore getPreferenceStore() {
    if (_preferencesStore == null){
      final IPreferenceStoreFactory prefStoreFactory = UApplication.get().getPreferenceStoreFactory();
      _preferencesStore = prefStoreFactory.getCleanPreferenceStore();
    }
    return _preferencesStore;
  }

  /**
   * Always returns null in this implementation.
   */
  public String getIdeXslSuffix() {
    return null;
  }

  /**
   * Not synchronized itself, because the lazy creation is guarded inside the synchronized helper.
   */
  public IResultFactoriesManager getFactoriesManager() {
    return getFactoriesManagerImpl();
  }

  private synchronized ResultFactoriesManager getFactoriesManagerImpl() {
    if (_factoriesManager == null){
      _factoriesManager = new ResultFactoriesManager();
    }
    return _factoriesManager;
  }
}
