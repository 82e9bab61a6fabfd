package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for instantiating a {@link UserConfigDataProvider user configuration provider}.
 */
public class UserConfigDataProviderFactory implements ITestConfigurationDataProvider.Factory {
  /**
   * Creates an instance of the user configuration provider.
   * @param context context of the Parasoft service, within which the configuration data provider operates
   * @return instance of the requested service
   */
  @Override
  public ITestConfigurationDataProvider getService( IParasoftServiceContext context ) {
    // A new provider is created for each call, bound to the given context.
    return new UserConfigDataProvider( context );
  }
}
