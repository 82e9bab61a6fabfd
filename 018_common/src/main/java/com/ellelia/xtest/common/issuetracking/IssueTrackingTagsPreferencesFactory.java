/*
 * Supplies IssueTrackingTagsPreferences as an IPreferences service. The
 * AbstractCachedServiceFactory base passes a service context to createService, and each call to
 * createService builds a new preferences object for that context.
 */
package com.ellelia.xtest.common.issuetracking;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class IssueTrackingTagsPreferencesFactory extends AbstractCachedServiceFactory<IPreferences, IParasoftServiceContext> implements IPreferences.Factory{

  @Override
  protected IPreferences createService( IParasoftServiceContext ctx_ )
  {
    return new IssueTrackingTagsPreferences(ctx_);
  }

}
