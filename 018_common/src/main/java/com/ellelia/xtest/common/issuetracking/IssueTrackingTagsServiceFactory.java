/*
 * Supplies the IIssueTrackingTagsService. The base class passes a service context, and
 * createService wraps it in a new IssueTrackingTagsService, which looks up its preferences from
 * that context.
 */
package com.ellelia.xtest.common.issuetracking;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class IssueTrackingTagsServiceFactory extends AbstractCachedServiceFactory<IIssueTrackingTagsService, IParasoftServiceContext> implements IIssueTrackingTagsService.Factory {

  @Override
  protected IIssueTrackingTagsService createService( IParasoftServiceContext ctx_ ){
    return new IssueTrackingTagsService( ctx_ );
  }
}
