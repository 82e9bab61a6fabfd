/*
 * Creates a new ParallelPreferences for a service context whenever the base cached service factory
 * asks for one through createService.
 */
package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class ParallelPreferencesFactory extends AbstractCachedServiceFactory<IPreferences, IParasoftServiceContext> implements IPreferences.Factory {
  
  @Override
  protected IPreferences createService(final IParasoftServiceContext context) {
    return new ParallelPreferences(context);
  }
}
