/*
 * Turns violations into storable suppressions through a factory that a subclass supplies. A
 * subclass also decides which storage holds each suppression, and the suppressions are then stored
 * in or removed from those storages in batches. A lookup loads the suppressions saved for the
 * violation's path context and returns the first one whose filter rejects the violation. The
 * constructor calls the overridable createSuppressionsFactory and createPathContextFilter before
 * any subclass constructor body runs, so overrides must not rely on subclass fields. suppress and
 * unsuppress catch SuppressionsException and report it in the returned SuppressionResult instead
 * of throwing. That result tells callers which violations the suppressions just handled cover.
 */
package com.ellelia.xtest.suppressions.internal;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.filters.AndFilter;
import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.path.IPathContextManager;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppressionResult;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.SuppressionsUtil;
import com.ellelia.xtest.suppressions.internal.share.AbstractSuppressionsStorage;
import com.ellelia.xtest.suppressions.internal.share.ISuppressionsStorage;
import com.ellelia.xtest.suppressions.internal.share.PathContextFilter;
import com.ellelia.xtest.suppressions.internal.share.SuppressionsFactory;
import com.ellelia.xtest.suppressions.share.IPathContextFilter;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;
import com.ellelia.xtest.suppressions.share.ISuppressionsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The abstract implementation of suppressions manager, providing common functionality for most of suppressions.
 */
public abstract class AbstractSuppressionsManager implements ISuppressionsManager {

  /**
   * Context Filter used by SuppressionAnalyzer to exclude unnecessary Suppressions Storage file
   * types.
   */
  protected PathContextFilter _pathContextFilter = null;

  /** factory to create different types of suppressions */
  private final SuppressionsFactory _factory;

  /**
   * {@link IParasoftServiceContext} used to get context properties.
   */
  protected final IParasoftServiceContext _context;

  /**
   * The name of the suppressions storage file.
   */
  protected final String _sStorageFileName;

  /**
   * Constructor.
   * 
   * @param sStorageFileName the name of the suppressions storage file.
   * @param context {@link IParasoftServiceContext} used to get context properties
   */
  protected AbstractSuppressionsManager( String sStorageFileName, IPathContextManager pathContextManager,
                                         IParasoftServiceContext context ) {
    // This runs while the subclass is still uninitialised; for example, LocalSuppressionsManager's
    // _storageDir is still null at this point.
    _factory = createSuppressionsFactory();
    _context = context;
    _sStorageFileName = sStorageFileName;
    // The filter is built before _pathContextManager is assigned, so an override of
    // createPathContextFilter sees that field as null.
    _pathContextFilter = createPathContextFilter();
    _pathContextManager = pathContextManager;
  }

  /**
   * Path context manager provided to storages created by sub-classes
   */
  protected final IPathContextManager _pathContextManager;

  /**
   * {@inheritDoc}
   */
  public boolean canSuppress( IViolation violation ) {
    // Whether a violation can be suppressed is decided only by the factory, with no storage
    // access.
    return _factory.canCreateSuppression( violation );
  }

  /**
   * Creates a path context filter. Subclasses may override this method to customize filtering
   * behavior.
   * 
   * @return a new path context filter.
   */
  protected PathContextFilter createPathContextFilter() {
    PathContextFilter contextFilter = new PathContextFilter();
    // The default filter accepts every context, so no storage file type is excluded unless a
    // subclass overrides this method.
    IPathContextFilter filter = new AbstractSuppressionsStorage.AcceptAllContextsFilter();
    contextFilter.addSuppressionTypeFilter(filter);
    return contextFilter;
  }

  public SuppressionsFactory getSuppressionsFactory() {
    return _factory;
  }
  
  /**
   * {@inheritDoc}
   */
  public ISuppression getFirstSuppression( IViolation violation ) throws SuppressionsException {
    String sClassName = this.getClass().getSimpleName();
    PerformanceMeter meter = SuppressionsProfiler.getMeter( this.getClass(), sClassName + ".getFirstSuppression" ); //$NON-NLS-1$
    meter.start();
    try {
      // With no storage for the violation, nothing can be suppressed, so null is returned.
      ISuppressionsStorage storage = getStorage( violation );
      if( storage == null ) {
        return null;
      }

      // The context identifies which stored entries to load; without it the storage cannot be
      // queried for this violation.
      IPathContext context = _factory.getContext( violation );
      if( context == null ) { // cannot identify whether suppressed
        Logger.getLogger().warn( "Cannot determine context for: " + violation ); //$NON-NLS-1$
        return null;
      }

      // Only suppressions saved for this single context are loaded; the null second argument adds
      // no further restriction at this level.
      IStorableSuppression[] aContextSuppressions = storage.loadSuppressions( new IPathContext[] { context }, null );
      for( IStorableSuppression aContextSuppression : aContextSuppressions ) {
        // A suppression covers a violation when its filter rejects it, and the first match in
        // storage order wins. For example, with [A, B] where A's filter accepts the violation and
        // B's rejects it, B is returned.
        if( !aContextSuppression.getFilter( _context ).accepts( violation ) ) {
          return aContextSuppression;
        }
      }
    } finally {
      meter.stop();
    }

    // This is reached when no loaded suppression covers the violation.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public ISuppressionResult suppress( Collection<IViolation> toSuppress,
                                      String sReason,
                                      IProgressMonitor monitor ) {

    String errorMessage = null;
    IStorableSuppression[] aSuppressions = null;
    try {
      // The monitor is used without a null check, so callers must pass one.
      monitor.startTask( Messages.APPLYING_SUPPRESSIONS_PROGRESS_LABEL );

      // Violations the factory returns null for are dropped, so the array may be shorter than
      // toSuppress.
      aSuppressions = createSuppressions( toSuppress, sReason );
      addSuppressions( aSuppressions, monitor.subTask() );

    } catch( SuppressionsException se ) {
      // The result is built from whatever aSuppressions holds at this point: null if creation
      // threw, or the created array if storing threw.
      errorMessage = Messages.SUPPRESSING_LOCALLY_FAILED_MSG;
      Logger.getLogger().error( se );
    } finally {
      monitor.endTask();
    }

    return new SuppressionResult( aSuppressions, errorMessage );
  }

  /**
   * {@inheritDoc}
   */
  public ISuppressionResult unsuppress( Collection<IViolation> toUnsuppress, IProgressMonitor monitor ) {
    String errorMessage = null;
    IStorableSuppression[] aSuppressions = null;
    try {
      monitor.startTask( Messages.REMOVING_SUPPRESSIONS_PROGRESS_LABEL );

      // Suppressions are rebuilt from the violations with an empty reason, and only serve to
      // identify the stored entries to remove.
      aSuppressions = createSuppressions( toUnsuppress, "" ); //$NON-NLS-1$
      removeSuppressions( aSuppressions, monitor.subTask() );

    } catch( SuppressionsException se ) {
      errorMessage = Messages.UNSUPPRESSING_LOCALLY_FAILED_MSG;
      Logger.getLogger().error( se );
    } finally {
      monitor.endTask();
    }
    return new SuppressionResult( aSuppressions, errorMessage );
  }

  private void addSuppressions( IStorableSuppression[] aSuppressions,
                                IProgressMonitor monitor ) throws SuppressionsException {
    // Grouping is left to the subclass; each storage then receives one call carrying its whole
    // batch.
    Map<ISuppressionsStorage, Collection<IStorableSuppression>> storagesMap = getStorageMap( aSuppressions );
    Iterator<Map.Entry<ISuppressionsStorage, Collection<IStorableSuppression>>> iter = storagesMap.entrySet()
        .iterator();
    while( iter.hasNext() ) {
      Map.Entry<ISuppressionsStorage, Collection<IStorableSuppression>> entry = iter.next();
      Collection<IStorableSuppression> toolSuppressions = entry.getValue();
      IStorableSuppression[] aToolSuppressions = toolSuppressions
          .toArray( new IStorableSuppression[toolSuppressions.size()] );
      ISuppressionsStorage storage = entry.getKey();
      // The same sub-monitor is passed to every storage in turn.
      storage.storeSuppressions( aToolSuppressions, monitor );
    }
  }

  private void removeSuppressions( IStorableSuppression[] aSuppressions,
                                   IProgressMonitor monitor ) throws SuppressionsException {
    Map<ISuppressionsStorage, Collection<IStorableSuppression>> storagesMap = getStorageMap( aSuppressions );
    Iterator<Map.Entry<ISuppressionsStorage, Collection<IStorableSuppression>>> iter = storagesMap.entrySet()
        .iterator();
    while( iter.hasNext() ) {
      Map.Entry<ISuppressionsStorage, Collection<IStorableSuppression>> entry = iter.next();
      Collection<IStorableSuppression> toolSuppressions = entry.getValue();
      IStorableSuppression[] aToolSuppressions = toolSuppressions
          .toArray( new IStorableSuppression[toolSuppressions.size()] );
      ISuppressionsStorage storage = entry.getKey();
      // Removal mirrors addSuppressions, with the same per-storage batching.
      storage.removeSuppressions( aToolSuppressions, monitor );
    }
  }

  /**
   * Builds one suppression per violation the factory can handle, keeping the input order.
   */
  private IStorableSuppression[] createSuppressions( Collection<IViolation> toSuppress,
                                                     String sReason ) throws SuppressionsException {
    final SuppressionsFactory factory = getSuppressionsFactory();
    List<IStorableSuppression> suppressionsList = new ArrayList<IStorableSuppression>();
    for( IViolation violation : toSuppress ) {
      IStorableSuppression suppression = factory.createSuppressionForViolation( violation, sReason );
      if( suppression != null ) {
        suppressionsList.add( suppression );
      }
    }
    return suppressionsList.toArray( new IStorableSuppression[suppressionsList.size()] );
  }

  /**
   * Creates supression factory used by the manager to create suppressions.
   * 
   * @return a new suppression factory.
   */
  protected abstract SuppressionsFactory createSuppressionsFactory();

  /**
   * Gets the model storage for the given violation.
   * 
   * @param violation a violation.
   * @return the model storage for the given violation.
   */
  protected abstract ISuppressionsStorage getStorage( IViolation violation );

  /**
   * Splits given suppressions by storage.
   * 
   * @param aSuppressions an array of suppressions.
   * @return a map that maps suppressions arrays corresponding to the same storage.
   * @throws SuppressionsException 
   *           if supplied context is not valid.
   */
  protected abstract Map<ISuppressionsStorage, Collection<IStorableSuppression>> getStorageMap( IStorableSuppression[] aSuppressions ) throws SuppressionsException;

  /**
   * Default suppression result.
   */
  private final class SuppressionResult implements ISuppressionResult {

    /**
     * Combines one filter per suppression; each filter accepts the violations its suppression does
     * not cover.
     */
    private final AndFilter _filter = new AndFilter();

    private final String _errorMessage;

    private SuppressionResult( IStorableSuppression[] aSuppressions,
                               String errorMessage ) {
      // With a null array, from a failed creation, no per-suppression filters are added.
      if( aSuppressions != null ) {
        for( IStorableSuppression suppression : aSuppressions ) {
          _filter.addFilter( createSuppressionFilter( suppression ) );
        }
      }
      _errorMessage = errorMessage;
    }

    public boolean isAffected( IViolation violation ) {
      // The combined filter is negated, so a violation that some suppression filter rejects counts
      // as affected.
      return !_filter.accepts( violation );
    }

    public String getErrorMessage() {
      return _errorMessage;
    }

    /**
     * The filter accepts, and so does not cover, any non-violation, any violation the
     * suppression's own filter accepts, and any violation whose file differs from the
     * suppression's file.
     */
    private IFilter createSuppressionFilter( final IStorableSuppression suppression ) {
      return new IFilter() {

        public boolean accepts( Object obj ) {
          if( !( obj instanceof IViolation ) ) {
            return true;
          }

          if( suppression.getFilter( _context ).accepts( obj ) ) {
            return true;
          }

          IPathContext suppressionContext = suppression.getContext();
          // Files are compared between the two contexts. When the suppression has no file, a
          // violation is covered only if it also has none. For example, a null suppression file
          // with a violation in a.java is accepted, so the violation is not covered.
          File suppFile = SuppressionsUtil.getFile( suppressionContext );
          File violFile = SuppressionsUtil.getFile( SuppressionsUtil.getSuppressionContext( (IViolation)obj ) );
          if( suppFile == null ) {
            if( violFile != null ) {
              return true;
            }
            return false;
          }
          // File.equals compares abstract path names, so the same file written differently may not
          // match.
          return !suppFile.equals( violFile );
        }
      };
    }

  } // SuppressionResult

}
