/*
 * Implements the storage suppressions service by delegating every call to the ISuppressionsManager
 * passed to the constructor. Lookups, suppress and unsuppress each run inside a profiler meter
 * that is started before the call and stopped in a finally block. Apart from the manager, the
 * service holds no state, so its behaviour depends entirely on the manager that a subclass
 * supplies.
 */
package com.ellelia.xtest.suppressions.internal;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.IStorageSuppressionsService;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppressionResult;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.suppressions.share.ISuppressionsManager;

import java.io.File;
import java.util.Collection;

/**
 * Abstract suppression service that contains common functionality for all storable
 * suppressions services.
 */
public abstract class AbstractStorableSuppressionsService implements IStorageSuppressionsService<ISuppressionResult> {
  /** Suppression Manager responsible for management of suppressions */
  protected ISuppressionsManager _manager;

  /**
   * Constructor
   * @param manager Suppressions manager. Must not be <code>null</code>.
   */
  protected AbstractStorableSuppressionsService( ISuppressionsManager manager ) {
    // The manager is stored without a null check, and every method dereferences it, so a null
    // manager fails on first use rather than here.
    _manager = manager;
  }

  /**
   * {@inheritDoc}
   */
  public ISuppression getSuppression( IViolation violation ) throws SuppressionsException {
    // The meter is keyed by the concrete subclass, so each subclass records its timings
    // separately.
    String sClassName = this.getClass().getSimpleName();
    PerformanceMeter meter = SuppressionsProfiler.getMeter( this.getClass(), sClassName + ".getSuppression" ); //$NON-NLS-1$
    meter.start();
    try {
      // A violation the manager cannot build a suppression for returns null at once and skips the
      // storage lookup.
      if( !_manager.canSuppress( violation ) ) {
        return null;
      }
      return _manager.getFirstSuppression( violation );
    } finally {
      // Stopping in finally keeps the meter balanced even when the lookup throws
      // SuppressionsException.
      meter.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean canSuppress( IViolation violation, File ignored ) {
    // The file argument plays no part; the answer depends only on the violation.
    return _manager.canSuppress( violation );
  }

  /**
   * {@inheritDoc}
   */
  public ISuppressionResult suppress( Collection<IViolation> toSuppress,
                                      String sReason,
                                      IProgressMonitor monitor ) {
    // Unlike getSuppression, this label is built from the fully qualified class name.
    String sClassName = this.getClass().getName();
    PerformanceMeter meter = SuppressionsProfiler.getMeter( this.getClass(), sClassName + ".suppress" );
    meter.start();
    try {
      return _manager.suppress( toSuppress, sReason, monitor );
    } finally {
      meter.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  public ISuppressionResult unsuppress( Collection<IViolation> toSuppress,
                                        IProgressMonitor monitor ) {
    String sClassName = this.getClass().getName();

    PerformanceMeter meter = SuppressionsProfiler.getMeter( this.getClass(), sClassName + ".unsuppress" );
    meter.start();
    try {
      // Errors are not thrown here; the manager reports them through the returned result's error
      // message.
      return _manager.unsuppress( toSuppress, monitor );
    } finally {
      meter.stop();
    }
  }

}
