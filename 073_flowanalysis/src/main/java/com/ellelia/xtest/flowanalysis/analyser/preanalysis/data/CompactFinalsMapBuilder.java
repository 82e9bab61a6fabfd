package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.FinalsMapBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IFinalsMap;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.InitializationFailedException;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;

/**
 * Finds the values of final fields during compact pre-analysis: the graph of each analysed method
 * (from the graphs repository of the session) is given to a regular finals map builder.
 */
public class CompactFinalsMapBuilder implements ICompactPreanalysisBuilder {

  private final FinalsMapBuilder _delegate = new FinalsMapBuilder();

  @Override
  public void analyzeGraph( ICompactCfg compactCfg ) {
    // Graphs come from the repository of the current session, not from a repository passed in. A
    // missing graph is skipped.
    IMethodCfg cfg = IncrementalAnalysisManager.getInstance().getGraphsRepository().retrieve(
      DefaultCfgIdentifierFactory.INSTANCE.create( compactCfg.getMethodIdentifier(), compactCfg.getVersion(),
                                                   compactCfg.getNoOfElements() ) );
    if( cfg == null ) {
      return;
    }
    try {
      // Failures are logged, so the remaining graphs are still analysed.
      _delegate.analyzeGraph( cfg, null );
    } catch( InitializationFailedException e ) {
      Logger.INSTANCE.error( e );
    }
  }

  @Override
  public void postInitialize( IMethodCallGraph callGraph, IProgressMonitor progress ) {
    // The call graph is not used; the finals map builder gets only the progress monitor.
    try {
      _delegate.postInitialize( progress );
    } catch( InitializationFailedException e ) {
      Logger.INSTANCE.error( e );
    }
  }

  public IFinalsMap getResult() {
    return _delegate.getResult();
  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    _delegate.dumpPreanalysisData( dumper );
  }
}
