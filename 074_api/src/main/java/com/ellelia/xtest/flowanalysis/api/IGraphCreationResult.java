/*
 * Outcome of building one method's control-flow graph; in the shown implementations isSuccessful
 * decides which getters hold data, with graph and identifier null on failure and exception null on
 * success.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;
import com.ellelia.xtest.language.api.IModelMethod;

import java.io.Serializable;

public interface IGraphCreationResult extends Serializable
{

  public static final IGraphCreationResult[] EMPTY = new IGraphCreationResult[0]; 
  
  public IMethodCfg getGraph();
  
  public LocalGraphCreationException getException();

  public IModelMethod getMethod();
  
  public boolean isSuccessful();
  
  public ICfgIdentifier getGraphIdentifier();
  
}
