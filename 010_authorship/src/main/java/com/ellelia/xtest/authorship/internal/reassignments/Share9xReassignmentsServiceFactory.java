/*
 * Creates the shared-storage reassignment service for a service context, plugging it into the
 * reassignments factory contract through a cached base factory.
 */
package com.ellelia.xtest.authorship.internal.reassignments;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.results.api.reassignments.IReassignmentsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/** Share 9.x reassignment service factory. */
public class Share9xReassignmentsServiceFactory
  extends AbstractCachedServiceFactory<IReassignmentsService, IParasoftServiceContext>
  implements IReassignmentsService.Factory {

  /** Create Share 9.x reassignment service factory. */
  public Share9xReassignmentsServiceFactory() {
    super();
  }

  @Override
  protected IReassignmentsService createService( IParasoftServiceContext context ) {
    // Each new service starts with empty caches and its own repository container for the given
    // context.
    return new Share9xReassignmentsService( context );
  }

}
