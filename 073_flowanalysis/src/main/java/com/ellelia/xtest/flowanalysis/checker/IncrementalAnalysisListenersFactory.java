/*
 * Connects the flow analysis lifecycle to the IncrementalAnalysisManager singleton. Each listener
 * clears a success flag and reports the start in aboutToStart, and sets the flag in onSuccess. It
 * passes the flag to analysisFinished in beforeCacheClear and compacts caches in finish only when
 * the flag is set. The flag belongs to one listener, so onSuccess must come between aboutToStart
 * and beforeCacheClear to count.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collection;

/**
 * Factory for creating IFlowAnalysisListener instances for incremental analysis.
 */
public class IncrementalAnalysisListenersFactory extends ListenersFactory {

  @Override
  public void initialize( IParasoftServiceContext context ) {
  }

  @Override
  public IFlowAnalysisListener createFlowAnalysisListener() {
    // Each call returns a new instance, so listeners never share a success flag.
    return new IncrementalAnalysisListener();
  }

  private static final class IncrementalAnalysisListener extends AbstractFlowAnalysisListener {

    private boolean _bSuccess = false;

    @Override
    public void onSuccess() {
      _bSuccess = true;
    }

    @Override
    public void aboutToStart( IParasoftServiceContext context, Collection<ITestableInput> testables,
      IProgressMonitor monitor ) {

      // Cleared here so a listener reused for another run does not carry an earlier run's success
      // forward.
      _bSuccess = false;
      IncrementalAnalysisManager.getInstance().analysisStarted( context, testables );
    }

    @Override
    public void beforeCacheClear( IProgressMonitor progressMonitor ) {

      IncrementalAnalysisManager.getInstance().analysisFinished( _bSuccess, progressMonitor );
    }

    @Override
    public void finish( IProgressMonitor progressMonitor ) {

      // Compaction is skipped after a failed run, or when onSuccess never fired.
      if( _bSuccess ) {
        IncrementalAnalysisManager.getInstance().compactCachesIfNeeded( progressMonitor );
      }
    }
  }
}
