/*
 * Supplies the comment-suppression computer service: the cached-factory base class calls
 * createService with a service context, and this factory answers with a new
 * CommentSuppressionsComputer built on that context.
 */
package com.ellelia.xtest.suppressions.internal.comment;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsComputer;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.comment.CommentSuppressionsComputer;

public class CommentSuppressionsComputerFactory extends AbstractCachedServiceFactory<ICommentSuppressionsComputer, IParasoftServiceContext>
    implements ICommentSuppressionsComputer.Factory {

  @Override
  protected ICommentSuppressionsComputer createService( IParasoftServiceContext context ) {
    // The context is handed straight to the computer, which needs it to do its work.
    return new CommentSuppressionsComputer( context );
  }

}
