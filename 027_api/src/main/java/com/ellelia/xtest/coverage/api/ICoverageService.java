package com.ellelia.xtest.coverage.api;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Service that gives the coverage sessions.
 */
public interface ICoverageService extends IParasoftService {

  /**
   * Returns the manager of the coverage session with the given id.
   */
  public ICoverageSessionManager getSessionManager( String sSessionId );

  /**
   * Returns the manager of the default coverage session.
   */
  public ICoverageSessionManager getSessionManager();

  /**
   * Factory of the coverage service of a context.
   */
  public interface Factory extends IParasoftServiceFactory<ICoverageService, IParasoftServiceContext> {}

}
