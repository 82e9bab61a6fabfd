/*
 * Base for successful creation results: the exception is always null and isSuccessful is always
 * true. Subclasses supply the graph, the method and the identifier.
 */
package com.ellelia.xtest.flowanalysis.cfg.result;

import com.ellelia.xtest.flowanalysis.cfg.exceptions.LocalGraphCreationException;

public abstract class AbstractSuccessGraphCreationResult implements IGraphCreationResult {

  private static final long serialVersionUID = 1L;

  @Override
  public LocalGraphCreationException getException() {
    return null;
  }

  @Override
  public boolean isSuccessful() {
    return true;
  }

}
