package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Gives the general preferences (user name) of a context.
 */
public class GeneralPreferencesFactory extends AbstractCachedServiceFactory<IPreferences,IParasoftServiceContext> implements IPreferences.Factory {

  @Override
  protected IPreferences createService( IParasoftServiceContext context ){
    return new GeneralPreferences( context );
  }
}
