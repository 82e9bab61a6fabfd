/*
 * Times each history scan and stream update made by scannable source controls: the public
 * updateToStream and scanHistory pass their arguments unchanged to the abstract doUpdateToStream
 * and doScanHistory hooks that subclasses implement. Each call gets a meter from SCProfiler,
 * starts it before the hook and stops it in a finally block, so time is recorded even when the
 * hook throws SourceControlException.
 */
package com.ellelia.xtest.scontrol.scanner;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.scanner.IScanProcessor;
import com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControl;
import com.ellelia.xtest.scontrol.internal.SCProfiler;

import java.io.OutputStream;

public abstract class ScannableSourceControl implements IScannableSourceControl {

  protected abstract void doUpdateToStream( String sRepositoryPath, String sBranch,
      String sRevision, OutputStream out ) throws SourceControlException;

  @Override
  public void updateToStream( String sRepositoryPath, String sBranch, String sRevision,
      OutputStream out ) throws SourceControlException {
    // getClass() is the runtime subclass, so timings are grouped by concrete source control and by
    // operation name.
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "updateToStream" );
    meter.start();
    try {
      doUpdateToStream( sRepositoryPath, sBranch, sRevision, out );
    } finally {
      meter.stop();
    }
  }

  protected abstract void doScanHistory( IScanProcessor processor,
      String sRepositoryPath, String sBranch, long after, long before )
      throws SourceControlException;

  @Override
  public void scanHistory( IScanProcessor processor,
      String sRepositoryPath, String sBranch, long after, long before )
      throws SourceControlException {
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "scanHistory" );
    meter.start();
    try {
      doScanHistory( processor, sRepositoryPath, sBranch, after, before );
    } finally {
      meter.stop();
    }
  }

}
