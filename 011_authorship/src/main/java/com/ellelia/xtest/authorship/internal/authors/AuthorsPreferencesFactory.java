/*
 * Supplies the authors preferences service by building an AuthorsPreferences for a given context.
 * When createService runs, and whether its result is reused, is up to
 * AbstractCachedServiceFactory.
 */
package com.ellelia.xtest.authorship.internal.authors;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for providing authors preferences.
 *
 */
public class AuthorsPreferencesFactory 
       extends AbstractCachedServiceFactory<IPreferences, IParasoftServiceContext> 
       implements IPreferences.Factory 
{

  /**
   * @see com.ellelia.xtest.common.services.AbstractCachedServiceFactory#createService(IParasoftServiceContext)
   */
  @Override
  protected IPreferences createService( IParasoftServiceContext context ) {
    // A new instance is built on each call; the base factory receives it.
    return new AuthorsPreferences( context );
  }
}
