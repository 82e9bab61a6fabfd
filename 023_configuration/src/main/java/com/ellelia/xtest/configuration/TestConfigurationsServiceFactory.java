/*
 * Plugs TestConfigurationsService into the shared safe-factory base, which calls createService
 * with the service context.
 */
package com.ellelia.xtest.configuration;

import com.ellelia.xtest.common.services.AbstractSafeServiceFactory;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class TestConfigurationsServiceFactory
    extends AbstractSafeServiceFactory<ITestConfigurationsService, IParasoftServiceContext>
    implements ITestConfigurationsService.Factory {

  /**
   * Each call builds a new service bound to the given context.
   */
  @Override
  protected ITestConfigurationsService createService(IParasoftServiceContext context) {
    return new TestConfigurationsService(context);
  }

}
