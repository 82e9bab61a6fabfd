/*
 * Supplies a new LlmPreferences as the IPreferences service for a service context, and leaves any
 * caching of instances to the cached base factory.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.ai.LlmPreferences;
import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * 
 * LlmPreferences factory.
 *
 */
public class LlmPreferencesFactory
    extends AbstractCachedServiceFactory<IPreferences, IParasoftServiceContext>
    implements IPreferences.Factory {

  @Override
  protected IPreferences createService(IParasoftServiceContext context) {
    return new LlmPreferences(context);
  }
}
