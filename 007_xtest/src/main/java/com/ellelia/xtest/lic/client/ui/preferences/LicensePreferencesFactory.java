/*
 * Provides the license preferences service by building a LicensePreferences for the given context;
 * any reuse of instances is handled by AbstractCachedServiceFactory.
 */
package com.ellelia.xtest.lic.client.ui.preferences;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Preferences service factory.
 */
public class LicensePreferencesFactory extends AbstractCachedServiceFactory<IPreferences, IParasoftServiceContext> implements IPreferences.Factory {

  @Override
  protected IPreferences createService(IParasoftServiceContext context) {
    return new LicensePreferences(context);
  }
}
