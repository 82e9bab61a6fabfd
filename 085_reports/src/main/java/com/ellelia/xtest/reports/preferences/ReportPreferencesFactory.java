/*
 * Supplies report preferences through the cached service factory base; createService builds a new
 * ReportPreferences bound to the given context each time the base class calls it.
 */
package com.ellelia.xtest.reports.preferences;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class ReportPreferencesFactory extends AbstractCachedServiceFactory<IPreferences,IParasoftServiceContext>
                                   implements IPreferences.Factory {

  @Override
  protected IPreferences createService( IParasoftServiceContext context ) {
    return new ReportPreferences(context);
  }
}
