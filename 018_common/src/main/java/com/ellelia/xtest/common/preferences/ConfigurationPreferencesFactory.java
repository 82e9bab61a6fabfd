/*
 * Supplies ConfigurationPreferences to AbstractCachedServiceFactory, which calls createService
 * with a service context whenever it needs a new instance.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class ConfigurationPreferencesFactory extends AbstractCachedServiceFactory<IPreferences,IParasoftServiceContext> implements IPreferences.Factory {

  @Override
  protected IPreferences createService( IParasoftServiceContext context ){
    return new ConfigurationPreferences( context );
  }

  
}
