package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.api.dtp.IDtpPublisherService;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Gives the service which publishes files to the report server.
 */
public class DtpPublisherServiceFactory extends AbstractCachedServiceFactory<IDtpPublisherService,IParasoftServiceContext> implements IDtpPublisherService.Factory {

  @Override
  protected IDtpPublisherService createService( IParasoftServiceContext context ){
    // Each call builds a new DtpFilePublisher bound to the context; keeping it per context is left
    // to the base factory.
    return new DtpFilePublisher( context );
  }
}
