/*
 * Creates an XRestReportPublisher for a given service context, and serves as the factory for
 * report publisher services. Caching of the created instances is left to the
 * AbstractCachedServiceFactory base class.
 */
package com.ellelia.xtest.reports.publish;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * The factory for the {@link XRestReportPublisher} service
 */
public class XRestReportPublisherFactory
    extends AbstractCachedServiceFactory<IReportPublisherService, IParasoftServiceContext>
    implements IReportPublisherService.Factory {

  @Override
  protected IReportPublisherService createService(IParasoftServiceContext context) {
    return new XRestReportPublisher(context);
  }
}
