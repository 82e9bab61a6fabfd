package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.ExceptionsFinderBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.InitializationFailedException;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;

/**
 * Finds the thrown exceptions during compact pre-analysis: the graph of each analysed method is
 * read from the repository and given to a regular exceptions finder builder.
 */
public abstract class CompactExceptionsFinderBuilder implements ICompactPreanalysisBuilder {

  private final IAggregatedGraphsRepository _graphsRepository;
  private final ExceptionsFinderBuilder _delegate;

  protected CompactExceptionsFinderBuilder( IAggregatedGraphsRepository graphsRepository, ExceptionsFinderBuilder delegate ) {
    _graphsRepository = graphsRepository;
    _delegate = delegate;
  }

  @Override
  public void analyzeGraph( ICompactCfg compactCfg ) {
    // A graph is identified by method id, version and number of elements. A graph missing from the
    // repository is skipped without notice.
    IMethodCfg cfg = _graphsRepository.retrieve( DefaultCfgIdentifierFactory.INSTANCE.create(
      compactCfg.getMethodIdentifier(), compactCfg.getVersion(), compactCfg.getNoOfElements() ) );
    if( cfg == null ) {
      return;
    }
    try {
      // Failures are logged and do not reach the caller, so later graphs are still analysed.
      _delegate.analyzeGraph( cfg, null );
    } catch( InitializationFailedException e ) {
      Logger.INSTANCE.error( e );
    }
  }

  @Override
  public void postInitialize( IMethodCallGraph callGraph, IProgressMonitor progress ) {
    // The call graph is handed to the delegate before its post-initialization, which runs after
    // all graphs were analysed.
    _delegate.setMethodCallGraph( callGraph );
    try {
      _delegate.postInitialize( progress );
    } catch( InitializationFailedException e ) {
      Logger.INSTANCE.error( e );
    }
  }

  public IExceptionsFinder getResult() {
    return _delegate.getResult();
  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    _delegate.dumpPreanalysisData( dumper );
  }
}
