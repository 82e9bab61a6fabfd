/*
 * Factory that gives each getService call a new DtpConfigDataProvider, so each call has its own
 * cache, client and preference listeners.
 */
package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class DtpConfigDataProviderFactory implements ITestConfigurationDataProvider.Factory {

  @Override
  public ITestConfigurationDataProvider getService( IParasoftServiceContext context ) {
    return new DtpConfigDataProvider( context );
  }
}
