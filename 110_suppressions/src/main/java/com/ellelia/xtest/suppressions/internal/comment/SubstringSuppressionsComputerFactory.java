/*
 * Supplies the substring-based comment suppressions computer as a service: createService builds a
 * SubstringSuppressionsComputer bound to the given context.
 */
package com.ellelia.xtest.suppressions.internal.comment;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsComputer;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.comment.SubstringSuppressionsComputer;

public class SubstringSuppressionsComputerFactory extends AbstractCachedServiceFactory<ICommentSuppressionsComputer, IParasoftServiceContext>
   implements ICommentSuppressionsComputer.Factory {

  @Override
  protected ICommentSuppressionsComputer createService( IParasoftServiceContext context ) {
    // A new computer instance is constructed on each call.
    return new SubstringSuppressionsComputer( context );
  }

}
