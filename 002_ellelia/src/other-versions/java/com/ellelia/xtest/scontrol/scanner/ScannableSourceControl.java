/*
 * Base class for scannable source controls that times both public operations. Each public method
 * gets a meter from SCProfiler keyed by the runtime class and the operation name, starts it, and
 * delegates to an abstract do-method that a subclass supplies. The meter is stopped in a finally
 * block, so the time is recorded even when the subclass throws. Subclasses implement only the
 * do-methods.
 */
package com.ellelia.xtest.scontrol.scanner;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.scanner.IScanProcessor;
import com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControl;
import com.ellelia.xtest.scontrol.internal.SCProfiler;

import java.io.OutputStream;

public abstract class ScannableSourceControl implements IScannableSourceControl {

  /**
   * Method that must be overrided by source control subclasses to implement {@link IScannableSourceControl#updateToStream(String, String, String, OutputStream)}.
   */
  protected abstract void doUpdateToStream( String sRepositoryPath, String sBranch, String sRevision, OutputStream outputStream )
                                                                                                                                 throws SourceControlException;

  /*
   *  (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControl#updateToStream(java.lang.String, java.lang.String, java.lang.String, java.io.OutputStream)
   */
  public void updateToStream( String sRepositoryPath, String sBranch, String sRevision, OutputStream outputStream )
                                                                                                                    throws SourceControlException {
    // getClass returns the concrete subclass, so timings are kept apart per implementation.
    PerformanceMeter pm = SCProfiler.getMeter( getClass(), "updateToStream" );
    pm.start();
    try {
      doUpdateToStream( sRepositoryPath, sBranch, sRevision, outputStream );
    }
    finally {
      // Stopped in finally so a failed update still ends its measurement and the exception still
      // reaches the caller.
      pm.stop();
    }
  }

  /**
   * Method that must be overrided by source control subclasses to implement {@link IScannableSourceControl#scanHistory(IScanProcessor, String, String, long, long)}.
   */
  protected abstract void doScanHistory( IScanProcessor processor, String sRepositoryPath, String sBranch,
                                         long historyScanStartTime, long historyScanEndTime )
                                                                                             throws SourceControlException;

  /*
   *  (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControl#scanHistory(com.ellelia.xtest.scontrol.api.scanner.IScanProcessor, java.lang.String, java.lang.String, long, long)
   */
  public void scanHistory( IScanProcessor processor, String sRepositoryPath, String sBranch,
                           long historyScanStartTime, long historyScanEndTime )
                                                                               throws SourceControlException {
    // Same pattern as updateToStream, measured under the name "scanHistory".
    PerformanceMeter pm = SCProfiler.getMeter( getClass(), "scanHistory" );
    pm.start();
    try {
      // The processor and the time bounds are passed through unchanged.
      doScanHistory( processor, sRepositoryPath, sBranch, historyScanStartTime, historyScanEndTime );
    }
    finally {
      pm.stop();
    }
  }
}
