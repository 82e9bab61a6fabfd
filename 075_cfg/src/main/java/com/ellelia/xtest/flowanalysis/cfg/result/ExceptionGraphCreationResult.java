/*
 * Failed result that carries the creation exception and takes the method from that exception.
 */
package com.ellelia.xtest.flowanalysis.cfg.result;

import com.ellelia.xtest.flowanalysis.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.xtest.language.api.IModelMethod;

public class ExceptionGraphCreationResult extends AbstractFailedGraphCreationResult {

  private static final long serialVersionUID = 1L;
  private final LocalGraphCreationException _exception;

  public ExceptionGraphCreationResult( LocalGraphCreationException exception ) {
    _exception = exception;
  }

  @Override
  public LocalGraphCreationException getException() {
    return _exception;
  }

  @Override
  public IModelMethod getMethod() {
    // Delegates to the exception, so a null exception makes this call fail with a
    // NullPointerException.
    return _exception.getMethod();
  }

}
