package com.ellelia.xtest.common.configs;

import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * Interface for test configuration that give access to preference store contents.
 */
public interface IStorableTestConfiguration extends ITestConfiguration {

  /**
   * Raw properties behind the configuration, alongside the live store returned by getStore.
   */
  public FormattedProperties getSourceProperties();

  public IParasoftPreferenceStore getStore();

}
