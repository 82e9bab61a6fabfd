package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.HandlersMapBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.InitializationFailedException;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;

/**
 * Finds handler registrations during compact pre-analysis: the graph of each analysed method is
 * read from the repository and given to a regular handlers map builder.
 */
public class CompactHandlersMapBuilder implements ICompactPreanalysisBuilder {

  private final IAggregatedGraphsRepository _graphsRepository;
  private final HandlersMapBuilder _delegate = new HandlersMapBuilder();

  public CompactHandlersMapBuilder( IAggregatedGraphsRepository graphsRepository ) {
    _graphsRepository = graphsRepository;
  }

  @Override
  public void analyzeGraph( ICompactCfg compactCfg ) {
    // A graph is identified by method id, version and number of elements. A graph missing from the
    // repository is skipped.
    IMethodCfg cfg = _graphsRepository.retrieve( DefaultCfgIdentifierFactory.INSTANCE.create(
      compactCfg.getMethodIdentifier(), compactCfg.getVersion(), compactCfg.getNoOfElements() ) );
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
    try {
      // The call graph is not passed on; the handlers map builder gets only the progress monitor.
      _delegate.postInitialize( progress );
    } catch( InitializationFailedException e ) {
      Logger.INSTANCE.error( e );
    }
  }

  public IHandlersMap getResult() {
    return _delegate.getResult();
  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    _delegate.dumpPreanalysisData( dumper );
  }
}
