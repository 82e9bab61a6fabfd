/*
 * Supplies license services: createService builds a new LicenseService for a context, and the
 * cached base class holds the services it creates. shutdown disposes every held service, and
 * postShutdown has no work to do.
 */
package com.ellelia.xtest.lic.client.internal.service;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;
import com.ellelia.xtest.services.api.license.ILicenseService;

/**
 * Instantiates license services.
 */
public class LicenseServiceFactory extends AbstractCachedServiceFactory<ILicenseService, IParasoftServiceContext>
                                       implements ILicenseService.Factory, IParasoftServiceWithShutdown {

  @Override
  protected ILicenseService createService( IParasoftServiceContext ctx ) {
    return new LicenseService( ctx );
  }

  /**
   * @see LicenseService#dispose()
   */
  @Override
  public void shutdown() {
    // The cast relies on every held service having been built by createService, so that each one
    // is a LicenseService.
    for( ILicenseService srv : getServices() ) {
      LicenseService licSrv = (LicenseService) srv;
      licSrv.dispose();
    }
  }

  @Override
  public void postShutdown() {
    // no-op
  }

}
