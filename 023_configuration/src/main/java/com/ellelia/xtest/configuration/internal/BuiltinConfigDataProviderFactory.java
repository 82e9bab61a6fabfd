/*
 * Factory that hands each getService call a new BuiltinConfigDataProvider bound to the given
 * context, so each call yields a separate instance.
 */
package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class BuiltinConfigDataProviderFactory implements ITestConfigurationDataProvider.Factory {

  @Override
  public ITestConfigurationDataProvider getService( IParasoftServiceContext context ) {
    return new BuiltinConfigDataProvider( context );
  }

}
