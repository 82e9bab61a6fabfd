/*
 * Supplies the authorship preferences object for a service context: createService is the hook the
 * inherited factory base calls, and each call here builds a new AuthorshipPreferences for that
 * context.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class AuthorshipPreferencesFactory extends AbstractCachedServiceFactory<IPreferences, IParasoftServiceContext>
  implements IPreferences.Factory {

  @Override
  protected IPreferences createService( IParasoftServiceContext context ) {
    return new AuthorshipPreferences( context );
  }
}
