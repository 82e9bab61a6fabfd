package com.ellelia.jtest.database;

import com.ellelia.jtest.context.api.IProject;
import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.api.entities.IGType;
import com.ellelia.jtest.database.containers.FootprintContainer;
import com.ellelia.jtest.database.entities.GClasspath;
import com.ellelia.jtest.database.entities.GCompilation;
import com.ellelia.jtest.database.entities.GField;
import com.ellelia.jtest.database.entities.GFieldUsage;
import com.ellelia.jtest.database.entities.GImports;
import com.ellelia.jtest.database.entities.GInheritance;
import com.ellelia.jtest.database.entities.GMethod;
import com.ellelia.jtest.database.entities.GMethodUsage;
import com.ellelia.jtest.database.entities.GSpringBean;
import com.ellelia.jtest.database.entities.GType;
import com.ellelia.jtest.database.entities.GTypeUsage;
import com.ellelia.jtest.database.entities.IGEntity;
import com.ellelia.jtest.database.exceptions.DAOException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * The globals database service: an H2 database file accessed through Hibernate. The collected
 * entities are stored by a pool of writer threads.
 */
public class DatabaseFacade implements IDatabaseFacade {

  private static final String DATABASE_NAME = "globals"; //$NON-NLS-1$

  /**
   * Volatile, so writer threads opening sessions see the current factory without locking; init and
   * close change it under the object lock.
   */
  private volatile SessionFactory _sessionFactory = null;
  private ExecutorService _writers = null;
  private final List<Future<?>> _pendingWrites = new LinkedList<Future<?>>();

  @Override
  public synchronized String init( String sDatabaseDir, String sUrlSuffix, int threadsAmount, boolean bRecreate ) {
    // A second init first closes the previous factory, waiting for its pending writes.
    closeSessionFactory();
    File dir = sDatabaseDir != null ? new File( sDatabaseDir ) : new File( System.getProperty( "java.io.tmpdir" ), "jtest-globals" ); //$NON-NLS-1$ //$NON-NLS-2$
    dir.mkdirs();
    String sDatabaseFile = new File( dir, DATABASE_NAME ).getAbsolutePath();
    String sUrl = "jdbc:h2:file:" + sDatabaseFile + (sUrlSuffix != null ? sUrlSuffix : ""); //$NON-NLS-1$ //$NON-NLS-2$
    // A threadsAmount of 0 or less still gives one writer thread.
    int threads = Math.max( 1, threadsAmount );
    _sessionFactory = HibernateUtil.open( sUrl, threads + 2, bRecreate );
    _writers = Executors.newFixedThreadPool( threads );
    // Must run after the factory is set, because it opens a session through getSessionFactory.
    loadStoredIds();
    return sDatabaseFile;
  }

  /**
   * Loads the ids of the stored items, so the items collected again keep them.
   */
  private void loadStoredIds() {
    Map<String, Long> ids = new HashMap<String, Long>();
    long maxId = 0;
    try( Session session = openSession() ) {
      // The prefix of each entity kind keeps equal identifiers of different kinds apart in the one
      // map.
      String[][] queries = { { "T", "select t._identifier, t._id from GType t" }, //$NON-NLS-1$ //$NON-NLS-2$
        { "M", "select m._identifier, m._id from GMethod m" }, //$NON-NLS-1$ //$NON-NLS-2$
        { "F", "select f._identifier, f._id from GField f" }, //$NON-NLS-1$ //$NON-NLS-2$
        { "A", "select a._identifier, a._id from GAnnotationMarker a" }, //$NON-NLS-1$ //$NON-NLS-2$
        { "I", "select i._identifier, i._id from GImports i" }, //$NON-NLS-1$ //$NON-NLS-2$
        { "C", "select c._identifier, c._id from GCompilation c" } }; //$NON-NLS-1$ //$NON-NLS-2$
      for( String[] query : queries ) {
        for( Object[] row : session.createQuery( query[1], Object[].class ).list() ) {
          Long id = (Long)row[1];
          ids.put( IdCreator.createKey( query[0], (String)row[0] ), id );
          maxId = Math.max( maxId, id.longValue() );
        }
      }
    }
    // The next id is one above the largest stored id of any kind, e.g. ids up to 41 give 42. An
    // empty database gives 1.
    IdCreator.init( ids, maxId + 1 );
  }

  @Override
  public Session openSession() {
    return getSessionFactory().openSession();
  }

  private SessionFactory getSessionFactory() {
    SessionFactory sessionFactory = _sessionFactory;
    if( sessionFactory == null ) {
      throw new IllegalStateException( "The globals database is not opened." ); //$NON-NLS-1$
    }
    return sessionFactory;
  }

  @Override
  public synchronized void closeSessionFactory() {
    if( _sessionFactory == null ) {
      return;
    }
    // Pending writes finish before the pool and the factory close, so queued entities are stored.
    awaitTermination();
    _writers.shutdown();
    _writers = null;
    Logger.getLogger().debug( "Closing globals database." ); //$NON-NLS-1$
    HibernateUtil.close();
    _sessionFactory = null;
  }

  @Override
  public void collect( final IGEntity[] entities ) {
    submit( () -> {
      saveAll( Arrays.asList( entities ) );
      List<Long> savedOutsideTypes = new ArrayList<Long>();
      for( IGEntity entity : entities ) {
        if( entity instanceof GType && ((GType)entity).isOutside() ) {
          savedOutsideTypes.add( ((GType)entity).getId() );
        }
      }
      // Reached only after the transaction committed, since saveAll throws on failure.
      EntityManager.getInstance().markAsDumped( savedOutsideTypes );
    } );
  }

  @Override
  public void collectClasspath( GClasspath[] classpaths ) throws DAOException {
    try {
      saveAll( Arrays.asList( classpaths ) );
    } catch( HibernateException e ) {
      throw new DAOException( e );
    }
  }

  @Override
  public void collectSpringBeans( GSpringBean[] beans ) throws DAOException {
    try {
      saveAll( Arrays.asList( beans ) );
    } catch( HibernateException e ) {
      throw new DAOException( e );
    }
  }

  /**
   * Synchronized with the list swap in awaitTermination, so no future is lost between the copy and
   * the clear.
   */
  private synchronized void submit( Runnable write ) {
    _pendingWrites.add( _writers.submit( () -> {
      try {
        write.run();
      } catch( HibernateException e ) {
        Logger.getLogger().error( "Cannot store globals data", e ); //$NON-NLS-1$
      }
    } ) );
  }

  /**
   * Stores the entities in one transaction. References to items stored before (given as ids
   * only) are replaced by references to the stored items.
   */
  private void saveAll( Collection<? extends IGEntity> entities ) {
    // All entities go in one transaction; any runtime exception rolls back the whole batch.
    try( Session session = openSession() ) {
      Transaction transaction = session.beginTransaction();
      try {
        for( IGEntity entity : entities ) {
          // References are resolved in the same session before saving, so they point to entities
          // of this session.
          resolveReferences( session, entity );
          session.saveOrUpdate( entity );
        }
        transaction.commit();
      } catch( RuntimeException e ) {
        transaction.rollback();
        throw e;
      }
    }
  }

  private static void resolveReferences( Session session, IGEntity entity ) {
    if( entity instanceof GType ) {
      GType type = (GType)entity;
      type.setCompilation( toCompilation( session, type.getCompilation() ) );
    } else if( entity instanceof GInheritance ) {
      GInheritance inheritance = (GInheritance)entity;
      inheritance.setParent( toType( session, inheritance.getParent() ) );
      inheritance.setChild( toType( session, inheritance.getChild() ) );
    } else if( entity instanceof GMethod ) {
      ((GMethod)entity).setType( toType( session, ((GMethod)entity).getType() ) );
    } else if( entity instanceof GField ) {
      ((GField)entity).setType( toType( session, ((GField)entity).getType() ) );
    } else if( entity instanceof GTypeUsage ) {
      GTypeUsage usage = (GTypeUsage)entity;
      usage.setEnclosingCompilation( toCompilation( session, usage.getEnclosingCompilation() ) );
    } else if( entity instanceof GFieldUsage ) {
      GFieldUsage usage = (GFieldUsage)entity;
      usage.setEnclosingCompilation( toCompilation( session, usage.getEnclosingCompilation() ) );
    } else if( entity instanceof GMethodUsage ) {
      GMethodUsage usage = (GMethodUsage)entity;
      usage.setEnclosingCompilation( toCompilation( session, usage.getEnclosingCompilation() ) );
    }
  }

  private static IGType toType( Session session, IGType type ) {
    // load gives a reference by id without a select; only a reference that is not already a GType
    // is replaced.
    return type == null || type instanceof GType ? type : session.load( GType.class, type.getId() );
  }

  private static IGCompilation toCompilation( Session session, IGCompilation compilation ) {
    return compilation == null || compilation instanceof GCompilation ? compilation
                                                                       : session.load( GCompilation.class, compilation.getId() );
  }

  @Override
  public void discardNotCachedData() {
    // Only the classpath entries are removed.
    execute( session -> session.createQuery( "delete from GClasspath" ).executeUpdate() ); //$NON-NLS-1$
  }

  @Override
  public void awaitTermination() {
    List<Future<?>> pending;
    synchronized( this ) {
      // The futures are copied and cleared under the lock, then awaited outside it, so writers and
      // new submits are not blocked. Writes submitted after the copy are not awaited.
      pending = new ArrayList<Future<?>>( _pendingWrites );
      _pendingWrites.clear();
    }
    for( Future<?> write : pending ) {
      try {
        write.get();
      } catch( InterruptedException e ) {
        // Keeps the interrupt flag set; the remaining writes are not awaited.
        Thread.currentThread().interrupt();
        return;
      } catch( ExecutionException e ) {
        Logger.getLogger().error( e.getCause() );
      }
    }
  }

  @Override
  public void notifyEndOfDataGathering() {
    awaitTermination();
  }

  @Override
  public void cleanupProjects( Collection<IProject> testedProjects ) throws DAOException {
    Set<String> names = new HashSet<String>();
    for( IProject project : testedProjects ) {
      names.add( project.getProjectName() );
    }
    try( Session session = openSession() ) {
      List<String> stored = session.createQuery( "select p._projectId from GProject p", String.class ).list(); //$NON-NLS-1$
      // The stored projects that were not tested are the ones removed; if there are none, nothing
      // is deleted.
      stored.removeAll( names );
      if( stored.isEmpty() ) {
        return;
      }
      List<Long> compilations = session.createQuery( "select c._id from GCompilation c where c._project._projectId in (:projects)", Long.class ) //$NON-NLS-1$
        .setParameterList( "projects", stored ).list(); //$NON-NLS-1$
      // Compilations go before the projects that they refer to. Each step commits on its own, so a
      // failure can leave the earlier steps done.
      deleteCompilationsImpl( compilations );
      execute( s -> s.createQuery( "delete from GProject p where p._projectId in (:projects)" ) //$NON-NLS-1$
        .setParameterList( "projects", stored ).executeUpdate() ); //$NON-NLS-1$
    } catch( HibernateException e ) {
      throw new DAOException( e );
    }
  }

  @Override
  public void deleteCompilations( Long[] compilationIds ) {
    deleteCompilationsImpl( Arrays.asList( compilationIds ) );
  }

  @Override
  public void deleteCompilationsNoRefTables( Long[] compilationIds ) throws DAOException {
    try {
      deleteCompilationsImpl( Arrays.asList( compilationIds ) );
    } catch( HibernateException e ) {
      throw new DAOException( e );
    }
  }

  /**
   * Removes the compilations with their usages, types, members and inheritances.
   */
  private void deleteCompilationsImpl( Collection<Long> compilationIds ) {
    if( compilationIds.isEmpty() ) {
      return;
    }
    // Deletion runs from the referencing rows to the referenced ones: usages, then members and
    // inheritances, then types, then compilations.
    deleteUsagesImpl( compilationIds );
    execute( session -> {
      List<Long> types = session.createQuery( "select t._id from GType t where t._compilation._id in (:ids)", Long.class ) //$NON-NLS-1$
        .setParameterList( "ids", compilationIds ).list(); //$NON-NLS-1$
      // With no types, the statements using the empty list are not run.
      if( !types.isEmpty() ) {
        for( String sEntity : new String[] { "GMethod", "GField", "GAnnotationMarker" } ) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          session.createQuery( "delete from " + sEntity + " e where e._type._id in (:types)" ) //$NON-NLS-1$ //$NON-NLS-2$
            .setParameterList( "types", types ).executeUpdate(); //$NON-NLS-1$
        }
        // Inheritances with a deleted type on either side are removed, even when the other side
        // belongs to another compilation.
        session.createQuery( "delete from GInheritance i where i._child._id in (:types) or i._parent._id in (:types)" ) //$NON-NLS-1$
          .setParameterList( "types", types ).executeUpdate(); //$NON-NLS-1$
        session.createQuery( "delete from GType t where t._id in (:types)" ).setParameterList( "types", types ).executeUpdate(); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return session.createQuery( "delete from GCompilation c where c._id in (:ids)" ) //$NON-NLS-1$
        .setParameterList( "ids", compilationIds ).executeUpdate(); //$NON-NLS-1$
    } );
  }

  @Override
  public void deleteUsages( Long[] compilationIds ) {
    deleteUsagesImpl( Arrays.asList( compilationIds ) );
  }

  private void deleteUsagesImpl( Collection<Long> compilationIds ) {
    if( compilationIds.isEmpty() ) {
      return;
    }
    execute( session -> {
      int count = 0;
      for( String sEntity : new String[] { "GTypeUsage", "GFieldUsage", "GMethodUsage" } ) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        count += session.createQuery( "delete from " + sEntity + " u where u._enclosingCompilation._id in (:ids)" ) //$NON-NLS-1$ //$NON-NLS-2$
          .setParameterList( "ids", compilationIds ).executeUpdate(); //$NON-NLS-1$
      }
      // The count only satisfies ToIntFunction; execute does not use it.
      return count;
    } );
  }

  @Override
  public void updateCompilationTimestamp( Long compilationId, long timestamp ) {
    execute( session -> session.createQuery( "update GCompilation c set c._timeStamp = :time where c._id = :id" ) //$NON-NLS-1$
      .setParameter( "time", timestamp ).setParameter( "id", compilationId ).executeUpdate() ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Runs an update in its own transaction.
   */
  private void execute( java.util.function.ToIntFunction<Session> update ) {
    try( Session session = openSession() ) {
      Transaction transaction = session.beginTransaction();
      try {
        update.applyAsInt( session );
        transaction.commit();
      } catch( RuntimeException e ) {
        transaction.rollback();
        throw e;
      }
    }
  }

  @Override
  public Collection<String> getAllTypeIdentifiers() throws DAOException {
    try( Session session = openSession() ) {
      return session.createQuery( "select t._identifier from GType t", String.class ).list(); //$NON-NLS-1$
    } catch( HibernateException e ) {
      throw new DAOException( e );
    }
  }

  @Override
  public FootprintContainer getCompilationFootprint( String sCompilationId ) throws DAOException {
    Collection<FootprintContainer> footprints = getCompilationFootprints( java.util.Collections.singleton( sCompilationId ) );
    // If several compilations share the identifier, the first result is taken.
    return footprints.isEmpty() ? null : footprints.iterator().next();
  }

  @Override
  public Collection<FootprintContainer> getCompilationFootprints( Collection<String> compilationIds ) throws DAOException {
    List<FootprintContainer> result = new ArrayList<FootprintContainer>();
    if( compilationIds.isEmpty() ) {
      return result;
    }
    try( Session session = openSession() ) {
      for( GCompilation compilation : session.createQuery( "from GCompilation c where c._identifier in (:ids)", GCompilation.class ) //$NON-NLS-1$
        .setParameterList( "ids", compilationIds ).list() ) { //$NON-NLS-1$
        result.add( new FootprintContainer( compilation.getId(), compilation.getIdentifier(), compilation.getTimeStamp(),
                                            compilation.getClassHash() ) );
      }
      return result;
    } catch( HibernateException e ) {
      throw new DAOException( e );
    }
  }

  @Override
  public List<Long> getCompilationIds( Session session ) {
    return session.createQuery( "select c._id from GCompilation c", Long.class ).list(); //$NON-NLS-1$
  }

  @Override
  public GCompilation getCompilation( Session session, String sCompilationId ) throws DAOException {
    return unique( query( session, "from GCompilation c where c._identifier = :id", GCompilation.class, "id", sCompilationId ) ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public GType getType( Session session, String sTypeId ) throws DAOException {
    return unique( query( session, "from GType t where t._identifier = :id", GType.class, "id", sTypeId ) ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public GType getType( Session session, Long typeId ) throws DAOException {
    try {
      // get returns null when no row has this id.
      return typeId == null ? null : session.get( GType.class, typeId );
    } catch( HibernateException e ) {
      throw new DAOException( e );
    }
  }

  @Override
  public List<GType> findTypeByQualifiedName( Session session, String sQualifiedName ) throws DAOException {
    return query( session, "from GType t where t._qualifiedName = :name", GType.class, "name", sQualifiedName ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public List<GType> findTypes( Session session, List<GTypeUsage> typeUsages ) throws DAOException {
    List<Long> ids = new ArrayList<Long>();
    for( GTypeUsage usage : typeUsages ) {
      // Usages without a type id are skipped. If none remain, no query runs and an empty list is
      // returned.
      if( usage.getUsedInType() != null ) {
        ids.add( usage.getUsedInType() );
      }
    }
    if( ids.isEmpty() ) {
      return new ArrayList<GType>();
    }
    return query( session, "from GType t where t._id in (:ids)", GType.class, "ids", ids ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public GMethod getMethod( Session session, String sMethodId ) throws DAOException {
    return unique( query( session, "from GMethod m where m._identifier = :id", GMethod.class, "id", sMethodId ) ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public List<GMethod> getMethodByName( Session session, String sMethodName ) throws DAOException {
    return query( session, "from GMethod m where m._name = :name", GMethod.class, "name", sMethodName ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public GField getField( Session session, String sFieldId ) throws DAOException {
    return unique( query( session, "from GField f where f._identifier = :id", GField.class, "id", sFieldId ) ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public List<GFieldUsage> findFieldUsages( Session session, String sFieldQId ) throws DAOException {
    return query( session, "from GFieldUsage u where u._fieldQId = :id", GFieldUsage.class, "id", sFieldQId ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public List<GMethodUsage> findMethodUsagesWithExcluded( Session session, String sMethodQName ) throws DAOException {
    // The explicit null test keeps usages without an enclosing method, since "<>" with null
    // matches nothing. Usages inside the method of the same name are left out.
    return query( session, "from GMethodUsage u where u._qualifiedName = :name and (u._enclosingMethod is null or u._enclosingMethod <> :name)", //$NON-NLS-1$
                  GMethodUsage.class, "name", sMethodQName ); //$NON-NLS-1$
  }

  @Override
  public List<GTypeUsage> findTypeUsages( Session session, String sQualifiedName ) throws DAOException {
    return query( session, "from GTypeUsage u where u._qualifiedName = :name", GTypeUsage.class, "name", sQualifiedName ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public List<GImports> findImportsByQName( Session session, String[] qualifiedNames ) throws DAOException {
    return query( session, "from GImports i where i._importName in (:names)", GImports.class, "names", Arrays.asList( qualifiedNames ) ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public List<String> findAllImportsQualifiedNames( Session session ) throws DAOException {
    try {
      return session.createQuery( "select distinct i._importName from GImports i", String.class ).list(); //$NON-NLS-1$
    } catch( HibernateException e ) {
      throw new DAOException( e );
    }
  }

  @Override
  public List<GClasspath> findClasspathsByQName( Session session, String[] qualifiedNames ) throws DAOException {
    return query( session, "from GClasspath c where c._qualifiedName in (:names)", GClasspath.class, "names", Arrays.asList( qualifiedNames ) ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private static <T> List<T> query( Session session, String sQuery, Class<T> resultClass, String sParameter, Object value )
    throws DAOException {
    try {
      org.hibernate.query.Query<T> query = session.createQuery( sQuery, resultClass );
      // A collection is bound as a list for "in (:x)"; any other value is bound as one parameter.
      if( value instanceof Collection ) {
        query.setParameterList( sParameter, (Collection<?>)value );
      } else {
        query.setParameter( sParameter, value );
      }
      return query.list();
    } catch( HibernateException e ) {
      throw new DAOException( e );
    }
  }

  private static <T> T unique( List<T> results ) {
    // Gives the first row or null; extra rows are ignored.
    return results.isEmpty() ? null : results.get( 0 );
  }
}
