package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.InitializationFailedException;
import com.ellelia.xtest.flowanalysis.analyser.MethodCallGraphBuilder;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the method call graph during compact pre-analysis. The calls of each compact graph are
 * recorded by the unique id of the called method; the graph of each analysed method is read from
 * the repository and given to a regular call graph builder, so call targets are resolved as in the
 * full pre-analysis.
 */
public abstract class CompactMethodCallGraphBuilder implements ICompactPreanalysisBuilder {

  private final IAggregatedGraphsRepository _graphsRepository;
  private final MethodCallGraphBuilder _delegate;
  /**
   * Calls are keyed by the unique id of the called method. The linked map keeps targets in the
   * order they were first met.
   */
  private final Map<String, List<ICompactMethodCall>> _callsByTargetId = new LinkedHashMap<String, List<ICompactMethodCall>>();
  /**
   * Maps the unique id of each analysed method to its method identifier. postInitialize uses it to
   * rekey the calls.
   */
  private final Map<String, String> _uniqueIdToMethodIdentifier = new HashMap<String, String>();
  private CompactMethodCallGraph _result = null;

  protected CompactMethodCallGraphBuilder( IAggregatedGraphsRepository graphsRepository, MethodCallGraphBuilder delegate ) {
    _graphsRepository = graphsRepository;
    _delegate = delegate;
  }

  @Override
  public void analyzeGraph( ICompactCfg compactCfg ) {
    _uniqueIdToMethodIdentifier.put( compactCfg.getMethodUniqueId(), compactCfg.getMethodIdentifier() );
    for( ICompactMethodCall call : compactCfg.getMethodCalls() ) {
      // The source target id is preferred and the binary one is the fallback. Calls with neither
      // id are skipped.
      String sTarget = call.getTargetSourceMethodUniqueId() != null ? call.getTargetSourceMethodUniqueId()
                                                                    : call.getTargetBinaryMethodUniqueId();
      if( sTarget == null ) {
        continue;
      }
      List<ICompactMethodCall> calls = _callsByTargetId.get( sTarget );
      if( calls == null ) {
        calls = new ArrayList<ICompactMethodCall>();
        _callsByTargetId.put( sTarget, calls );
      }
      calls.add( call );
    }
    // The full graph is read only for the delegate. When the repository has none, only the compact
    // calls are recorded.
    IMethodCfg cfg = _graphsRepository.retrieve( DefaultCfgIdentifierFactory.INSTANCE.create(
      compactCfg.getMethodIdentifier(), compactCfg.getVersion(), compactCfg.getNoOfElements() ) );
    if( cfg != null ) {
      try {
        _delegate.analyzeGraph( cfg, null );
      } catch( InitializationFailedException e ) {
        Logger.INSTANCE.error( e );
      }
    }
  }

  @Override
  public void postInitialize( IMethodCallGraph callGraph, IProgressMonitor progress ) {
    try {
      // The delegate finishes first so that its call graph exists when the result is built below.
      _delegate.postInitialize( progress );
    } catch( InitializationFailedException e ) {
      Logger.INSTANCE.error( e );
    }
    Map<String, List<ICompactMethodCall>> byIdentifier = new LinkedHashMap<String, List<ICompactMethodCall>>();
    for( Map.Entry<String, List<ICompactMethodCall>> entry : _callsByTargetId.entrySet() ) {
      // A target that was never analysed keeps its unique id as its key. Unique ids sharing one
      // identifier are merged, e.g. lists of 2 and 3 calls become one list of 5.
      String sIdentifier = _uniqueIdToMethodIdentifier.get( entry.getKey() );
      if( sIdentifier == null ) {
        sIdentifier = entry.getKey();
      }
      List<ICompactMethodCall> calls = byIdentifier.get( sIdentifier );
      if( calls == null ) {
        // The list is copied so that merging into it does not change the list held under the
        // unique id.
        byIdentifier.put( sIdentifier, new ArrayList<ICompactMethodCall>( entry.getValue() ) );
      } else {
        calls.addAll( entry.getValue() );
      }
    }
    _result = new CompactMethodCallGraph( _delegate.getMethodCallGraph(), byIdentifier );
  }

  /**
   * This stays null until postInitialize has run.
   */
  public IMethodCallGraph getMethodCallGraph() {
    return _result;
  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    _delegate.dumpPreanalysisData( dumper );
  }
}
