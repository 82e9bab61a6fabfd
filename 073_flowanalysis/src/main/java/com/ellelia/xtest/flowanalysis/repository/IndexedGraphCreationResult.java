/*
 * Successful graph creation result that keeps only the method and the graph identifier; getGraph
 * fetches the graph itself from the incremental analysis manager's graphs repository instead of
 * holding it.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.result.AbstractSuccessGraphCreationResult;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.language.api.IModelMethod;

public class IndexedGraphCreationResult extends AbstractSuccessGraphCreationResult {
  private IModelMethod _method;
  private ICfgIdentifier _identifier; 
  private static final long serialVersionUID = 1L;
  
  public IndexedGraphCreationResult(IModelMethod method, ICfgIdentifier identifier) {
    _method = method;
    _identifier = identifier;
  }
  
  
  /**
   * No caching: each call repeats the lookup, so the result reflects whatever that repository
   * holds at call time.
   */
  public IMethodCfg getGraph() {
    return IncrementalAnalysisManager.getInstance().getGraphsRepository().retrieve( _identifier );
  }

  
  public IModelMethod getMethod() {
    return _method;
  }

  public ICfgIdentifier getGraphIdentifier()
  {
    return _identifier;
  }

}
