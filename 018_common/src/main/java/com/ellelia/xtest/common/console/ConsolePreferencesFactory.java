/*
 * Supplies console preferences as the IPreferences service: the inherited factory calls
 * createService with a service context, and each call builds a new ConsolePreferences for that
 * context.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory of Preferences.
 */
public class ConsolePreferencesFactory extends AbstractCachedServiceFactory<IPreferences, IParasoftServiceContext>
  implements IPreferences.Factory
{

  @Override
  protected IPreferences createService( IParasoftServiceContext context )
  {
    return new ConsolePreferences( context );
  }

}
