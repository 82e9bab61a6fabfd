package com.ellelia.xtest.common.configs;

import java.util.Properties;

import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;

public interface ITestConfigurationsService2 extends ITestConfigurationsService {

  /**
   * With bLazy set, the returned configuration may defer loading its contents.
   */
  public ITestConfiguration getTestConfiguration(String sUrl, boolean bLazy);

  /**
   * Applies the registered upgrade services to the given configuration properties, in place.
   */
  public void upgrade(Properties configProperties);

}
