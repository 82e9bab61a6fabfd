/*
 * Creates a new GoalReferenceReportProvider bound to the service context handed to createService,
 * serving the IGoalReferenceReportProvider.Factory contract.
 */
package com.ellelia.xtest.reports.internal.snapshot;

import com.ellelia.xtest.common.services.AbstractSafeServiceFactory;
import com.ellelia.xtest.results.snapshot.IGoalReferenceReportProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class GoalReferenceReportProviderFactory
  extends AbstractSafeServiceFactory<IGoalReferenceReportProvider, IParasoftServiceContext>
  implements IGoalReferenceReportProvider.Factory {

  @Override
  protected IGoalReferenceReportProvider createService(IParasoftServiceContext context) {
    return new GoalReferenceReportProvider(context);
  }
}
