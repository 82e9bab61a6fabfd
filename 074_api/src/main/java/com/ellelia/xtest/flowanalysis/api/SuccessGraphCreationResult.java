package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Graph creation result holding a successfully created graph.
 */
public class SuccessGraphCreationResult extends AbstractSuccessGraphCreationResult {

  /**
   * Fixed serial version, so adding fields requires care for stored results.
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * The created graph. 
   */ 
  private IMethodCfg _graph;
  
  /**
   * Constructor.
   * @param graph The graph.
   */
  public SuccessGraphCreationResult(final IMethodCfg graph) {
    // No null check here, so a null graph makes getMethod and getGraphIdentifier throw
    // NullPointerException.
    _graph = graph;
  }
  
  /**
   * Returns graph for which creation results.
   * @return Graph for which creation results.
   */
  @Override
  public IMethodCfg getGraph() {
    return _graph;
  }
  
  /**
   * Returns method for which creation results.
   * @return Method for which creation results.
   */
  @Override
  public IModelMethod getMethod() {
    // Derived from the graph on every call, so it always matches the held graph.
    return _graph.getMethod();
  }

  /**
   * Goes through getGraph, so a subclass override of getGraph also changes this identifier.
   */
  @Override
  public ICfgIdentifier getGraphIdentifier() {
    return getGraph().getIdentifier();
  }
}
