package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Gives the report server preferences of a context.
 */
public class DtpPreferencesFactory extends AbstractCachedServiceFactory<IPreferences,IParasoftServiceContext> implements IPreferences.Factory {

  @Override
  protected IPreferences createService( IParasoftServiceContext context ){
    // Each call builds new preferences for the context; any reuse is left to
    // AbstractCachedServiceFactory.
    return new DtpPreferences( context );
  }
}
