/*
 * Successful result that wraps a built graph. The method and the identifier are read from the
 * graph on every call, so the graph must not be null.
 */
package com.ellelia.xtest.flowanalysis.cfg.result;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.language.api.IModelMethod;

public class SuccessGraphCreationResult extends AbstractSuccessGraphCreationResult {

  private static final long serialVersionUID = 1L;
  private IMethodCfg _graph;

  public SuccessGraphCreationResult( IMethodCfg graph ) {
    _graph = graph;
  }

  @Override
  public IMethodCfg getGraph() {
    return _graph;
  }

  @Override
  public IModelMethod getMethod() {
    return _graph.getMethod();
  }

  @Override
  public ICfgIdentifier getGraphIdentifier() {
    return getGraph().getIdentifier();
  }

}
