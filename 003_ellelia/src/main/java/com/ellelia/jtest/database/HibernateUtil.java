package com.ellelia.jtest.database;

import com.ellelia.jtest.database.entities.GAnnotationMarker;
import com.ellelia.jtest.database.entities.GClasspath;
import com.ellelia.jtest.database.entities.GCompilation;
import com.ellelia.jtest.database.entities.GField;
import com.ellelia.jtest.database.entities.GFieldUsage;
import com.ellelia.jtest.database.entities.GImports;
import com.ellelia.jtest.database.entities.GInheritance;
import com.ellelia.jtest.database.entities.GMethod;
import com.ellelia.jtest.database.entities.GMethodUsage;
import com.ellelia.jtest.database.entities.GProject;
import com.ellelia.jtest.database.entities.GSpringBean;
import com.ellelia.jtest.database.entities.GType;
import com.ellelia.jtest.database.entities.GTypeUsage;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Holds the session factory of the globals database (an H2 database file).
 */
public final class HibernateUtil {

  /**
   * Only the classes listed here are mapped, so a new entity must be added to this list.
   */
  private static final Class<?>[] ENTITIES = { GProject.class, GCompilation.class, GType.class, GMethod.class, GField.class,
    GAnnotationMarker.class, GInheritance.class, GImports.class, GTypeUsage.class, GFieldUsage.class, GMethodUsage.class,
    GClasspath.class, GSpringBean.class };

  private static SessionFactory _sessionFactory = null;

  private HibernateUtil() {}

  /**
   * Opens the database at the URL, closing the one opened before.
   *
   * @param sUrl JDBC URL of the database
   * @param poolSize number of the connections
   * @param bRecreate <code>true</code> to drop the stored data
   */
  static synchronized SessionFactory open( String sUrl, int poolSize, boolean bRecreate ) {
    // Closes the previous factory first, so its connections are released before the new one is
    // built.
    close();
    Configuration configuration = new Configuration()
      .setProperty( "hibernate.connection.driver_class", "org.h2.Driver" ) //$NON-NLS-1$ //$NON-NLS-2$
      .setProperty( "hibernate.connection.url", sUrl ) //$NON-NLS-1$
      .setProperty( "hibernate.connection.pool_size", String.valueOf( poolSize ) ) //$NON-NLS-1$
      .setProperty( "hibernate.dialect", "org.hibernate.dialect.H2Dialect" ) //$NON-NLS-1$ //$NON-NLS-2$
      .setProperty( "hibernate.hbm2ddl.auto", bRecreate ? "create" : "update" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    for( Class<?> entity : ENTITIES ) {
      configuration.addAnnotatedClass( entity );
    }
    // If building fails, the field stays null because close() cleared it, so getSessionFactory
    // throws instead of returning the closed factory.
    _sessionFactory = configuration.buildSessionFactory();
    return _sessionFactory;
  }

  /**
   * @return the session factory of the opened database
   * @throws IllegalStateException if no database is opened
   */
  public static synchronized SessionFactory getSessionFactory() {
    if( _sessionFactory == null ) {
      throw new IllegalStateException( "The globals database is not opened." ); //$NON-NLS-1$
    }
    return _sessionFactory;
  }

  /**
   * Safe to call repeatedly, and when nothing has been opened.
   */
  static synchronized void close() {
    if( _sessionFactory != null ) {
      _sessionFactory.close();
      _sessionFactory = null;
    }
  }
}
