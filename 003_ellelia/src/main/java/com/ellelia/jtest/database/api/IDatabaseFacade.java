package com.ellelia.jtest.database.api;

import com.ellelia.jtest.context.api.IProject;
import com.ellelia.jtest.database.containers.FootprintContainer;
import com.ellelia.jtest.database.entities.GClasspath;
import com.ellelia.jtest.database.entities.GCompilation;
import com.ellelia.jtest.database.entities.GField;
import com.ellelia.jtest.database.entities.GFieldUsage;
import com.ellelia.jtest.database.entities.GImports;
import com.ellelia.jtest.database.entities.GMethod;
import com.ellelia.jtest.database.entities.GMethodUsage;
import com.ellelia.jtest.database.entities.GSpringBean;
import com.ellelia.jtest.database.entities.GType;
import com.ellelia.jtest.database.entities.GTypeUsage;
import com.ellelia.jtest.database.entities.IGEntity;
import com.ellelia.jtest.database.exceptions.DAOException;
import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Collection;
import java.util.List;

import org.hibernate.Session;

/**
 * Access to the globals database: the cross-file data (types, members, inheritance, usages,
 * imports, classpath classes, Spring beans) collected by the analyzers.
 */
public interface IDatabaseFacade extends IParasoftService {

  /**
   * Opens (creates) the database of a run.
   *
   * @param sDatabaseDir folder of the database
   * @param sUrlSuffix suffix of the database URL (connection options), may be <code>null</code>
   * @param threadsAmount number of the threads storing the collected data
   * @param bRecreate <code>true</code> to drop the stored data
   * @return path of the database file (without extension)
   */
  String init( String sDatabaseDir, String sUrlSuffix, int threadsAmount, boolean bRecreate );

  /**
   * Sessions come from the database opened by init.
   */
  Session openSession();

  /**
   * Closes the database connections at the end of a run.
   */
  void closeSessionFactory();

  /**
   * Stores the entities collected for a compilation unit (asynchronously).
   */
  void collect( IGEntity[] entities );

  /**
   * Classpath classes are dropped by discardNotCachedData and collected again in each run.
   */
  void collectClasspath( GClasspath[] classpaths ) throws DAOException;

  void collectSpringBeans( GSpringBean[] beans ) throws DAOException;

  /**
   * Drops the data that is collected again in each run (the classpath classes).
   */
  void discardNotCachedData();

  /**
   * Waits until the collected data is stored.
   */
  void awaitTermination();

  /**
   * Called when the analyzers have collected all the data of the run.
   */
  void notifyEndOfDataGathering();

  /**
   * Removes the projects which are not tested any more, with their data.
   */
  void cleanupProjects( Collection<IProject> testedProjects ) throws DAOException;

  /**
   * Unlike deleteCompilationsNoRefTables, this also goes through the tables that reference the
   * compilations.
   */
  void deleteCompilations( Long[] compilationIds );

  /**
   * Removes the compilations without going through the tables referencing them.
   */
  void deleteCompilationsNoRefTables( Long[] compilationIds ) throws DAOException;

  /**
   * Removes the usages collected in the compilations.
   */
  void deleteUsages( Long[] compilationIds );

  /**
   * The stored timestamp is what getCompilationFootprint later returns for the change check.
   */
  void updateCompilationTimestamp( Long compilationId, long timestamp );

  Collection<String> getAllTypeIdentifiers() throws DAOException;

  /**
   * The footprint's timestamp and classHash decide whether the file is analyzed again.
   */
  FootprintContainer getCompilationFootprint( String sCompilationId ) throws DAOException;

  Collection<FootprintContainer> getCompilationFootprints( Collection<String> compilationIds ) throws DAOException;

  /**
   * The session is supplied by the caller, for example from openSession.
   */
  List<Long> getCompilationIds( Session session );

  GCompilation getCompilation( Session session, String sCompilationId ) throws DAOException;

  GType getType( Session session, String sTypeId ) throws DAOException;

  GType getType( Session session, Long typeId ) throws DAOException;

  List<GType> findTypeByQualifiedName( Session session, String sQualifiedName ) throws DAOException;

  /**
   * @return the types used by the usages
   */
  List<GType> findTypes( Session session, List<GTypeUsage> typeUsages ) throws DAOException;

  GMethod getMethod( Session session, String sMethodId ) throws DAOException;

  List<GMethod> getMethodByName( Session session, String sMethodName ) throws DAOException;

  GField getField( Session session, String sFieldId ) throws DAOException;

  /**
   * sFieldQId is matched against IGFieldUsage.getFieldQId.
   */
  List<GFieldUsage> findFieldUsages( Session session, String sFieldQId ) throws DAOException;

  /**
   * @return the usages of the method, without the usages from the method itself
   */
  List<GMethodUsage> findMethodUsagesWithExcluded( Session session, String sMethodQName ) throws DAOException;

  List<GTypeUsage> findTypeUsages( Session session, String sQualifiedName ) throws DAOException;

  /**
   * Each element is one qualified name to look up.
   */
  List<GImports> findImportsByQName( Session session, String[] qualifiedNames ) throws DAOException;

  List<String> findAllImportsQualifiedNames( Session session ) throws DAOException;

  /**
   * Matches IGClasspath.getQualifiedName for each of the given names.
   */
  List<GClasspath> findClasspathsByQName( Session session, String[] qualifiedNames ) throws DAOException;
}
