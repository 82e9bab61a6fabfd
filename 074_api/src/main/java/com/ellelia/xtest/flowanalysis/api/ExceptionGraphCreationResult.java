/*
 * Failed result wrapping the exception that stopped graph creation; the method comes from that
 * exception, so one object carries both cause and method.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.language.api.IModelMethod;

public class ExceptionGraphCreationResult extends AbstractFailedGraphCreationResult
{
  private static final long          serialVersionUID = 1L;
  private final LocalGraphCreationException _exception;
  
  public ExceptionGraphCreationResult(LocalGraphCreationException ex)
  {
    _exception = ex;
  }

  @Override
  public LocalGraphCreationException getException()
  {
    return _exception;
  }

  @Override
  public IModelMethod getMethod()
  {
    // A null exception given to the constructor makes this call throw NullPointerException.
    return _exception.getMethod();
  }

}
