/*
 * Supplies sharing repositories backed by DTP services. Each call builds a new
 * DTPSharingRepository for the given context, so nothing is cached between calls.
 */
package com.ellelia.xtest.share.internal.dtp;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.AbstractRepositoriesServiceFactory;
import com.ellelia.xtest.share.api.ISharingRepository;

/**
 * Repositories service factory that provides sharing repositories operating via DTP services.
 */
public class DTPRepositoriesServiceFactory
extends AbstractRepositoriesServiceFactory
{
  //------------------------------------------------------------------------------------------------
  // AbstractRepositoriesServiceFactory
  //------------------------------------------------------------------------------------------------

  @Override
  protected synchronized ISharingRepository getRepository( IParasoftServiceContext context )
  {
    // The context is passed on unchanged, so the repository reaches DTP through whatever service
    // context the caller supplies.
    return new DTPSharingRepository( context );
  }

}
