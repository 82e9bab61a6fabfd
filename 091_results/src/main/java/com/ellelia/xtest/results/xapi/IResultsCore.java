package com.ellelia.xtest.results.xapi;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.results.factory.IResultFactoriesManager;

/**
 * The results core of the running engine: its preferences, its IDE report suffix and the manager
 * of the result factories.
 */
public interface IResultsCore {

  /**
   * Preferences of the running engine.
   */
  public IParasoftPreferenceStore getPreferenceStore();

  /**
   * @return the suffix of the IDE dependent report stylesheets, or <code>null</code> for the default
   */
  public String getIdeXslSuffix();

  /**
   * UResults.getResultFactoriesManager reaches the factories through this method.
   */
  public IResultFactoriesManager getFactoriesManager();

}
