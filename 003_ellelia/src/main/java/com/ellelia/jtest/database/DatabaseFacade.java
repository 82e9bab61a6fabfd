package com.ellelia.jtest.database;

import com.ellelia.jtest.database.api.IDatabaseFacade;

import org.hibernate.SessionFactory;

/**
 * The globals database service: owns the session factory of the database opened for a run.
 */
public class DatabaseFacade implements IDatabaseFacade {

  private SessionFactory _sessionFactory = null;

  /**
   * @param sessionFactory the session factory of the opened database
   */
  protected synchronized void setSessionFactory( SessionFactory sessionFactory ) {
    _sessionFactory = sessionFactory;
  }

  @Override
  public synchronized void closeSessionFactory() {
    if( _sessionFactory != null ) {
      Logger.getLogger().debug( "Closing globals database." ); //$NON-NLS-1$
      _sessionFactory.close();
      _sessionFactory = null;
    }
  }
}
