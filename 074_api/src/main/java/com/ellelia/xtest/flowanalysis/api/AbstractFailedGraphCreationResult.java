/*
 * Base for failed graph-creation results: isSuccessful is always false and the graph and graph
 * identifier are always null, so subclasses supply only getMethod and getException.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;

public abstract class AbstractFailedGraphCreationResult implements IGraphCreationResult
{
  private static final long serialVersionUID = 1L;

  protected AbstractFailedGraphCreationResult()
  {
    
  }
  
  @Override
  public IMethodCfg getGraph()
  {
    return null;
  }
  
  @Override
  public boolean isSuccessful()
  {
    return false;
  }
  
  @Override
  public ICfgIdentifier getGraphIdentifier()
  {
    return null;
  }
  
}
