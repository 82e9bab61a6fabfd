/*
 * Base for failed creation results: there is never a graph or identifier, and isSuccessful is
 * always false. Subclasses supply the exception and the method.
 */
package com.ellelia.xtest.flowanalysis.cfg.result;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

public abstract class AbstractFailedGraphCreationResult implements IGraphCreationResult {

  private static final long serialVersionUID = 1L;

  protected AbstractFailedGraphCreationResult() {
  }

  @Override
  public IMethodCfg getGraph() {
    return null;
  }

  @Override
  public boolean isSuccessful() {
    return false;
  }

  @Override
  public ICfgIdentifier getGraphIdentifier() {
    return null;
  }

}
