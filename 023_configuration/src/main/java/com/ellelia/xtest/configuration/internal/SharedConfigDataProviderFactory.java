/*
 * Creates a new SharedConfigDataProvider for each requested service context, so each provider
 * keeps its own cached manager.
 */
package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class SharedConfigDataProviderFactory implements ITestConfigurationDataProvider.Factory {

  @Override
  public ITestConfigurationDataProvider getService( IParasoftServiceContext context ) {
    return new SharedConfigDataProvider( context );
  }

}
