/*
 * Plugs the mail report publisher into the service factory framework. The base class decides when
 * a service is needed and calls createService, which here builds a MailReportPublisher for the
 * given context.
 */
package com.ellelia.xtest.reports.internal.mail;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Standard factory class that generates mail report publisher service.
 */
public class MailReportPublisherFactory
  extends AbstractCachedServiceFactory<IReportPublisherService, IParasoftServiceContext>
  implements IReportPublisherService.Factory {

  @Override
  protected IReportPublisherService createService( IParasoftServiceContext context ) {
    return new MailReportPublisher( context );
  }

}
