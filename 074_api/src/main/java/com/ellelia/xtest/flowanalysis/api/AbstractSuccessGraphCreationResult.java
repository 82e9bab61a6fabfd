/*
 * Base for successful results: isSuccessful is always true and getException null, so subclasses
 * supply the graph, identifier and method.
 */
package com.ellelia.xtest.flowanalysis.api;

public abstract class AbstractSuccessGraphCreationResult implements IGraphCreationResult
{

  private static final long serialVersionUID = 1L;

  @Override
  public LocalGraphCreationException getException()
  {
    return null;
  }

  @Override
  public boolean isSuccessful()
  {
    return true;
  }
  
}
