package com.ellelia.xtest.common.services;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Context that also exposes a preference store.
 */
public interface IStorableServiceContext extends IParasoftServiceContext {

  /**
   * Return preference store
   * @return the preference store
   */
  IParasoftPreferenceStore getStore();
}
