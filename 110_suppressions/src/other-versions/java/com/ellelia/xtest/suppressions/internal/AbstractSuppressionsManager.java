/*
 * Turns violations into storable suppressions and stores, removes or looks them up in storages
 * chosen by subclasses. A SuppressionsFactory built by createSuppressionsFactory decides which
 * violations qualify and creates the suppressions, while getStorage and getStorageMap pick the
 * storage. suppress and unsuppress report progress on the given monitor, turn a
 * SuppressionsException into a fixed error message, and return a SuppressionResult that tells
 * which violations the created suppressions cover. A suppression covers a violation when its
 * filter rejects it, not when it accepts it.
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

public abstract class AbstractSuppressionsManager implements ISuppressionsManager {


  private final SuppressionsFactory _factory;
  protected final IParasoftServiceContext _context;
  protected PathContextFilter _pathContextFilter = null;
  protected final String _sStorageFileName;
  protected final IPathContextManager _pathContextManager;

  protected AbstractSuppressionsManager( String sStorageFileName, IPathContextManager pathContextManager,
    IParasoftServiceContext context ) {
    // createSuppressionsFactory runs inside this constructor, before any subclass constructor
    // body, so subclass fields are still unset when it is called.
    _factory = createSuppressionsFactory();
    _context = context;
    _sStorageFileName = sStorageFileName;
    _pathContextFilter = createPathContextFilter();
    _pathContextManager = pathContextManager;
  }

  /*Returns whether or not a violation can be suppressed.
   */
  public boolean canSuppress( IViolation violation ) {
    return _factory.canCreateSuppression( violation );
  }

  protected PathContextFilter createPathContextFilter() {
    // The default adds one accept-all filter, so no suppression type is excluded; subclasses may
    // override this to narrow it.
    PathContextFilter contextFilter = new PathContextFilter();
    IPathContextFilter filter = new AbstractSuppressionsStorage.AcceptAllContextsFilter();
    contextFilter.addSuppressionTypeFilter( filter ); //accept all suppression types
    return contextFilter;
  }

  public SuppressionsFactory getSuppressionsFactory() {
    return _factory;
  }

  public ISuppression getFirstSuppression( IViolation violation ) throws SuppressionsException {
    String className = getClass().getSimpleName();
    PerformanceMeter meter = SuppressionsProfiler.getMeter( getClass(), className + ".getFirstSuppression" );
    meter.start();
    try {
      // Returns null when the subclass maps the violation to no storage or the factory yields no
      // context; only the violation's own context is loaded.
      ISuppressionsStorage storage = getStorage( violation );
      if( storage == null ) {
        return null;
      }

      IPathContext context = _factory.getContext( violation );
      if( context == null ) {
        Logger.getLogger().warn( "Cannot determine context for: " + violation );
        return null;
      }

      IStorableSuppression[] aContextSuppressions = storage.loadSuppressions( new IPathContext[] { context }, null );
      for( IStorableSuppression aContextSuppression : aContextSuppressions ) {
        // A filter that rejects the violation marks the suppression as matching it, so the first
        // such suppression in storage order is returned.
        if( !aContextSuppression.getFilter( _context ).accepts( violation ) ) {
          return aContextSuppression;
        }
      }

      return null;
    } finally {
      meter.stop();
    }
  }

  public ISuppressionResult suppress( Collection<IViolation> toSuppress, String sReason, IProgressMonitor monitor ) {
    String errorMessage = null;
    // aSuppressions stays null if creation throws but keeps the created array if storing throws,
    // so the result can still report violations as affected after a failed store.
    IStorableSuppression[] aSuppressions = null;
    try {
      monitor.startTask( Messages.APPLYING_SUPPRESSIONS_PROGRESS_LABEL );
      aSuppressions = createSuppressions( toSuppress, sReason );
      // Storing uses a sub-task of the monitor, and endTask in finally closes the task on both
      // success and failure.
      addSuppressions( aSuppressions, monitor.subTask() );
    } catch( SuppressionsException se ) {
      errorMessage = Messages.SUPPRESSING_LOCALLY_FAILED_MSG;
      Logger.getLogger().error( se );
    } finally {
      monitor.endTask();
    }
    return new SuppressionResult( aSuppressions, errorMessage );
  }

  public ISuppressionResult unsuppress( Collection<IViolation> toUnsuppress, IProgressMonitor monitor ) {
    String errorMessage = null;
    IStorableSuppression[] aSuppressions = null;
    try {
      monitor.startTask( Messages.REMOVING_SUPPRESSIONS_PROGRESS_LABEL );
      aSuppressions = createSuppressions( toUnsuppress, "" ); //when unsuppressing there is no reason
      removeSuppressions( aSuppressions, monitor.subTask() );
    } catch( SuppressionsException se ) {
      errorMessage = Messages.UNSUPPRESSING_LOCALLY_FAILED_MSG;
      Logger.getLogger().error( se );
    } finally {
      monitor.endTask();
    }
    return new SuppressionResult( aSuppressions, errorMessage );
  }

  private void addSuppressions( IStorableSuppression[] aSuppressions, IProgressMonitor monitor )
    throws SuppressionsException {
    // getStorageMap groups the suppressions by target storage, so each storage gets one store call
    // with its whole batch; an exception from one storage skips those not yet visited.
    final Map<ISuppressionsStorage, Collection<IStorableSuppression>> storagesMap = getStorageMap( aSuppressions );
    Iterator<Map.Entry<ISuppressionsStorage, Collection<IStorableSuppression>>> iter = storagesMap.entrySet()
      .iterator();
    while( iter.hasNext() ) {
      Map.Entry<ISuppressionsStorage, Collection<IStorableSuppression>> entry = iter.next();
      Collection<IStorableSuppression> toolSuppressions = entry.getValue();
      IStorableSuppression[] aToolSuppressions = toolSuppressions.toArray( new IStorableSuppression[toolSuppressions
        .size()] );
      ISuppressionsStorage storage = entry.getKey();
      // Every storage receives the same sub-task monitor.
      storage.storeSuppressions( aToolSuppressions, monitor );
    }
  }

  /**
   * Mirrors addSuppressions, calling removeSuppressions on each storage instead.
   */
  private void removeSuppressions( IStorableSuppression[] aSuppressions, IProgressMonitor monitor )
    throws SuppressionsException {
    final Map<ISuppressionsStorage, Collection<IStorableSuppression>> storagesMap = getStorageMap( aSuppressions );
    Iterator<Map.Entry<ISuppressionsStorage, Collection<IStorableSuppression>>> iter = storagesMap.entrySet()
      .iterator();
    while( iter.hasNext() ) {
      Map.Entry<ISuppressionsStorage, Collection<IStorableSuppression>> entry = iter.next();
      Collection<IStorableSuppression> toolSuppressions = entry.getValue();
      IStorableSuppression[] aToolSuppressions = toolSuppressions.toArray( new IStorableSuppression[toolSuppressions
        .size()] );
      ISuppressionsStorage storage = entry.getKey();
      storage.removeSuppressions( aToolSuppressions, monitor );
    }
  }

  private IStorableSuppression[] createSuppressions( Collection<IViolation> toSuppress, String sReason )
    throws SuppressionsException {
    final SuppressionsFactory factory = getSuppressionsFactory();
    final List<IStorableSuppression> suppressionsList = new ArrayList<IStorableSuppression>();
    // The factory may return null for a violation it cannot handle; such violations are skipped,
    // so an empty or all-rejected input gives an empty array.
    for( IViolation violation : toSuppress ) {
      IStorableSuppression suppression = factory.createSuppressionForViolation( violation, sReason );
      if( suppression != null ) {
        suppressionsList.add( suppression );
      }
    }
    return suppressionsList.toArray( new IStorableSuppression[suppressionsList.size()] );
  }

  protected abstract SuppressionsFactory createSuppressionsFactory();

  /**
   * Subclasses choose the storage for a single violation; null means it has none, and
   * getFirstSuppression then returns null.
   */
  protected abstract ISuppressionsStorage getStorage( IViolation violation );

  protected abstract Map<ISuppressionsStorage, Collection<IStorableSuppression>> getStorageMap(
    IStorableSuppression[] aToolSuppressions ) throws SuppressionsException;

  private final class SuppressionResult implements ISuppressionResult {

    /**
     * Combines one filter per created suppression; a null array adds none.
     */
    private final AndFilter _filter = new AndFilter();
    private final String _errorMessage;

    private SuppressionResult( IStorableSuppression[] aSuppressions, String errorMessage ) {
      if( aSuppressions != null ) {
        for( IStorableSuppression suppression : aSuppressions ) {
          _filter.addFilter( createSuppressionFilter( suppression ) );
        }
      }
      _errorMessage = errorMessage;
    }

    /**
     * A violation is affected when the combined filter rejects it, the same rejects-means-covered
     * rule that getFirstSuppression uses.
     */
    public boolean isAffected( IViolation violation ) {
      return !_filter.accepts( violation );
    }

    public String getErrorMessage() {
      return _errorMessage;
    }

    private IFilter createSuppressionFilter( final IStorableSuppression suppression ) {
      return new IFilter() {
        public boolean accepts( Object obj ) {
          // Objects that are not violations always pass, so they are never reported as affected.
          if( !( obj instanceof IViolation ) ) {
            return true;
          }

          // When the suppression's own filter accepts the violation, it does not cover it,
          // whatever the files.
          if( suppression.getFilter( _context ).accepts( obj ) ) {
            return true;
          }

          // the suppression affects the violation only if both refer to the same file
          final File suppFile = SuppressionsUtil.getFile( suppression.getContext() );
          final File violFile = SuppressionsUtil.getFile( SuppressionsUtil.getSuppressionContext( (IViolation)obj ) );

          // If the suppression has no file, a violation without a file is affected and one with a
          // file passes; for example, a suppression file A.java against a violation file B.java
          // passes, so B is not affected.
          if( suppFile == null ) {
            if( violFile == null ) {
              return false;
            } else {
              return true;
            }
          }

          return !suppFile.equals( violFile );
        }
      };
    }
  }
}
