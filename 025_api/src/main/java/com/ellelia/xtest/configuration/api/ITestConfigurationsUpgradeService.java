package com.ellelia.xtest.configuration.api;

import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Properties;

/**
 * Service that brings the properties of test configurations written by an older version up to
 * date.
 */
public interface ITestConfigurationsUpgradeService extends IParasoftService {

  /**
   * Upgrades the given configuration properties in place.
   * 
   * @param configuration the configuration properties
   * @return <code>true</code> if anything was changed
   */
  public boolean performUpgrade( Properties configuration );

}
