/*
 * Plugs license preferences into the cached service factory base. The base calls createService for
 * a context, and this one builds a new LicensePreferences for it.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class LicensePreferencesFactory extends AbstractCachedServiceFactory<IPreferences, IParasoftServiceContext> 
implements IPreferences.Factory 
{
  
  public LicensePreferencesFactory() {
  }

  @Override
  protected IPreferences createService( IParasoftServiceContext context ) {
    return new LicensePreferences(context);
  }

}
