/*
 * Supplies the preferences factory by building a new OidcPreferences for each context that its
 * cached-service base class passes to createService.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class OidcPreferencesFactory extends AbstractCachedServiceFactory<IPreferences, IParasoftServiceContext> implements IPreferences.Factory {

  @Override
  protected IPreferences createService( IParasoftServiceContext context ) {
    return new OidcPreferences( context );
  }

}
