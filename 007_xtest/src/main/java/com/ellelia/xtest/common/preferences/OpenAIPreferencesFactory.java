/*
 * Supplies OpenAIPreferences to the preferences service; the cached base factory decides reuse,
 * and createService only builds a new instance for the given context.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class OpenAIPreferencesFactory extends AbstractCachedServiceFactory<IPreferences, IParasoftServiceContext>
    implements IPreferences.Factory
{

  @Override
  protected IPreferences createService( IParasoftServiceContext ctx )
  {
    return new OpenAIPreferences( ctx );
  }
}
