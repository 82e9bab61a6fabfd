/*
 * Failed result recording only the method: getException returns null, unlike
 * ExceptionGraphCreationResult, so a null exception marks a failure without a cause.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.language.api.IModelMethod;

public class FailedGraphCreationResult extends AbstractFailedGraphCreationResult
{
  private static final long          serialVersionUID = 1L;
  private final IModelMethod _method;
  
  public FailedGraphCreationResult(IModelMethod memberInfo) 
  {
    _method = memberInfo;
  }
  
  @Override
  public LocalGraphCreationException getException()
  {
    return null;
  }
  
  @Override
  public IModelMethod getMethod()
  {
    return _method;
  }
}
