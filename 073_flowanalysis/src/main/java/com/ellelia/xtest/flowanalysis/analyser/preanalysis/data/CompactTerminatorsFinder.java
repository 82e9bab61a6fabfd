package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.ITerminatorsMap;
import com.ellelia.xtest.flowanalysis.analyser.InitializationFailedException;
import com.ellelia.xtest.flowanalysis.analyser.TerminatorsFinder;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelDescriptor;

/**
 * Finds the methods that never return (terminators) during compact pre-analysis: the graph of each
 * analysed method (from the graphs repository of the session) is given to a regular terminators
 * finder.
 */
public class CompactTerminatorsFinder implements ICompactPreanalysisBuilder {

  private final TerminatorsFinder _delegate;

  public CompactTerminatorsFinder( AbstractMethodMatcher<IModelDescriptor> baseTerminatorsMatcher ) {
    _delegate = new TerminatorsFinder( baseTerminatorsMatcher );
  }

  @Override
  public void analyzeGraph( ICompactCfg compactCfg ) {
    // The graph comes from the repository of the incremental analysis manager. A graph that is not
    // found is skipped.
    IMethodCfg cfg = IncrementalAnalysisManager.getInstance().getGraphsRepository().retrieve(
      DefaultCfgIdentifierFactory.INSTANCE.create( compactCfg.getMethodIdentifier(), compactCfg.getVersion(),
                                                   compactCfg.getNoOfElements() ) );
    if( cfg == null ) {
      return;
    }
    try {
      _delegate.analyzeGraph( cfg, null );
    } catch( InitializationFailedException e ) {
      Logger.INSTANCE.error( e );
    }
  }

  @Override
  public void postInitialize( IMethodCallGraph callGraph, IProgressMonitor progress ) {
    // The call graph built by this pass is set before the delegate's postInitialize runs.
    _delegate.setMethodCallGraph( callGraph );
    try {
      _delegate.postInitialize( progress );
    } catch( InitializationFailedException e ) {
      Logger.INSTANCE.error( e );
    }
  }

  public ITerminatorsMap getResult() {
    return _delegate.getResult();
  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    _delegate.dumpPreanalysisData( dumper );
  }
}
