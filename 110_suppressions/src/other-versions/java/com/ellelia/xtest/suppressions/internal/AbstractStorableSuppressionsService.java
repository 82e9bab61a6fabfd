/*
 * Wraps an ISuppressionsManager as a storage suppressions service, forwarding lookup, suppress and
 * unsuppress calls to it and timing each one with a PerformanceMeter from SuppressionsProfiler.
 * The meter is started before the delegate call and stopped in a finally block, so time is
 * recorded even when the manager throws.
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

public abstract class AbstractStorableSuppressionsService implements IStorageSuppressionsService {

  private ISuppressionsManager _manager = null;

  protected AbstractStorableSuppressionsService(ISuppressionsManager manager) {
    _manager = manager; 
  }
  
  public ISuppression getSuppression( IViolation violation ) throws SuppressionsException {
    String className = getClass().getSimpleName();
    // Meter names are built from the runtime subclass name, so each concrete service is profiled
    // separately; this one uses the simple name, while suppress and unsuppress use the fully
    // qualified name.
    PerformanceMeter meter = SuppressionsProfiler.getMeter( getClass(), className + ".getSuppression" );
    meter.start();
    try {
      // Violations the manager cannot suppress return null without any storage lookup.
      if( !_manager.canSuppress( violation ) ) {
        return null;
      }

      return _manager.getFirstSuppression( violation );
    } finally {
      meter.stop();
    }
  }
  
  public boolean canSuppress( IViolation violation, File file ) {
    return _manager.canSuppress( violation );
  }
  
  public ISuppressionResult suppress( Collection<IViolation> toSuppress, String sReason, IProgressMonitor monitor ) {
    String className = getClass().getName();
    PerformanceMeter meter = SuppressionsProfiler.getMeter( getClass(), className + ".suppress" );
    meter.start();
    try {
      return _manager.suppress( toSuppress, sReason, monitor );
    } finally {
      meter.stop();
    }
  }
  
  public ISuppressionResult unsuppress( Collection<IViolation> toSuppress, IProgressMonitor monitor ) {
    String className = getClass().getName();
    PerformanceMeter meter = SuppressionsProfiler.getMeter( getClass(), className + ".unsuppress" );
    meter.start();
    try {
      // Unsuppress takes no reason; the manager supplies an empty one.
      return _manager.unsuppress( toSuppress, monitor );
    } finally {
      meter.stop();
    }
  }

}
