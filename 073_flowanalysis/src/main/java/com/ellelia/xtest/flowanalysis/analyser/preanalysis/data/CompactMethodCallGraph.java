package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.CallTarget;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Method call graph built from compact graphs: answers the usual queries from the graph built over
 * the full graphs and, in addition, gives the compact calls of each method by the method
 * identifier of the called method.
 */
public class CompactMethodCallGraph implements IMethodCallGraph {

  /**
   * Every IMethodCallGraph query is forwarded to this graph; only the identifier-keyed compact
   * calls are held here.
   */
  private final IMethodCallGraph _graph;
  private final Map<String, List<ICompactMethodCall>> _callsByTargetIdentifier;

  public CompactMethodCallGraph( IMethodCallGraph graph, Map<String, List<ICompactMethodCall>> callsByTargetIdentifier ) {
    _graph = graph;
    _callsByTargetIdentifier = callsByTargetIdentifier;
  }

  /**
   * Returns the compact calls of the method with the given method identifier.
   */
  public List<ICompactMethodCall> getMethodCallsToMethodFromIdentifier( String sMethodIdentifier ) {
    List<ICompactMethodCall> calls = _callsByTargetIdentifier.get( sMethodIdentifier );
    // An unknown identifier gives an immutable empty list, never null. A known one gives the
    // stored list itself.
    return calls == null ? Collections.<ICompactMethodCall>emptyList() : calls;
  }

  /**
   * Returns the method identifiers of the called methods.
   */
  public List<String> getCalledMethodsIdentifiers() {
    // This returns a fresh copy in the map's key order, so changing it leaves the graph unchanged.
    return new ArrayList<String>( _callsByTargetIdentifier.keySet() );
  }

  @Override
  public List<IModelMethod> getMethods() {
    return _graph.getMethods();
  }

  @Override
  public List<IMethodCall> getMethodCallsToMethod( IModelMethod method ) {
    return _graph.getMethodCallsToMethod( method );
  }

  @Override
  public IModelMethod[] getMethodsCallingMethod( IModelMethod method ) {
    return _graph.getMethodsCallingMethod( method );
  }

  @Override
  public IModelMethod[] getPossibleCallTargets( IMethodCall methodCall ) {
    return _graph.getPossibleCallTargets( methodCall );
  }

  @Override
  public IModelMethod[] getPossibleCallTargets( CallTarget callTarget ) {
    return _graph.getPossibleCallTargets( callTarget );
  }
}
