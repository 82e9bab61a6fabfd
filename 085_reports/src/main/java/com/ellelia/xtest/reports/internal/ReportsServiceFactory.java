/*
 * Builds a new ReportsService bound to the given context whenever the cached factory base class
 * calls createService.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.reports.api.IReportsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class ReportsServiceFactory extends AbstractCachedServiceFactory<IReportsService, IParasoftServiceContext> implements IReportsService.Factory {

  @Override
  protected IReportsService createService(IParasoftServiceContext context) {
    return new ReportsService(context);
  }
  
}
