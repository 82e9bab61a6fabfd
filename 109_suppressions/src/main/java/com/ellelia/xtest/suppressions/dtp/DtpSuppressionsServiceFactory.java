/*
 * Supplies DtpSuppressionsService instances through AbstractCachedServiceFactory, whose code calls
 * createService; each call builds a new service bound to the given context.
 */
package com.ellelia.xtest.suppressions.dtp;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class DtpSuppressionsServiceFactory extends
    AbstractCachedServiceFactory<ISuppressionsService, IParasoftServiceContext> implements
    ISuppressionsService.Factory {

  // inherit JAVADOC
  @Override
  protected ISuppressionsService createService( IParasoftServiceContext context ) {
    return new DtpSuppressionsService( context );
  }

}
