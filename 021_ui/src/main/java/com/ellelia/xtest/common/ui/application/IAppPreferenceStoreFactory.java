package com.ellelia.xtest.common.ui.application;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IPreferenceStoreFactory;

/**
 * Preference store factory of a user interface application; besides the stores of the base
 * factory it gives the store in which the application keeps its own preferences.
 */
public interface IAppPreferenceStoreFactory extends IPreferenceStoreFactory {

  /**
   * @return the preference store of the application
   */
  IParasoftPreferenceStore getAppPreferenceStore();
}
