package com.ellelia.jtest.database.api;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Access to the globals database (the cross-file data collected by the analyzers).
 */
public interface IDatabaseFacade extends IParasoftService {

  /**
   * Closes the database connections at the end of a run.
   */
  void closeSessionFactory();
}
