/*
 * Builds a TechSupportPreferences for each service context asked for through IPreferences.Factory.
 * Whether instances are reused is left to AbstractCachedServiceFactory. Each new instance resolves
 * its directory and registers a preferences listener.
 */
package com.ellelia.xtest.techsupport.internal.preferences;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Implementation of the interface used by service provider mechanism to provide
 * TechSupportPreferences.
 */
public class TechSupportPreferencesFactory
    extends AbstractCachedServiceFactory<IPreferences, IParasoftServiceContext>
    implements IPreferences.Factory {
  
  @Override
  protected IPreferences createService( IParasoftServiceContext context ) {
    return new TechSupportPreferences( context );
  }

}
