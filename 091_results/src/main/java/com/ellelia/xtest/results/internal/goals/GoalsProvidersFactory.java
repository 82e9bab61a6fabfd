/*
 * Supplies GoalsProvider services per service context through the inherited cached factory;
 * createService only wraps the context, and goals are loaded later by the provider.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.results.goals.IGoalsProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class GoalsProvidersFactory extends
    AbstractCachedServiceFactory<IGoalsProvider, IParasoftServiceContext>
    implements IGoalsProvider.Factory {

  @Override
  protected IGoalsProvider createService(IParasoftServiceContext context) {
    return new GoalsProvider(context);
  }
}
