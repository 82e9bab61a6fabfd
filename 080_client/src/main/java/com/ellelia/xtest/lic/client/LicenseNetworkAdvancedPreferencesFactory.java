/*
 * Supplies the advanced license network preferences as an IPreferences service, creating a
 * LicenseNetworkAdvancedPreferences for the given context whenever the cached factory base asks
 * for one.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class LicenseNetworkAdvancedPreferencesFactory
  extends AbstractCachedServiceFactory<IPreferences,IParasoftServiceContext>
  implements IPreferences.Factory {

  @Override
  protected IPreferences createService( IParasoftServiceContext context ) {
    return new LicenseNetworkAdvancedPreferences( context );
  }

}
