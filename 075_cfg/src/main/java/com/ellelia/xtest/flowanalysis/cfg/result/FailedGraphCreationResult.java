/*
 * Failed result that carries only the method. No exception is recorded, so getException returns
 * null.
 */
package com.ellelia.xtest.flowanalysis.cfg.result;

import com.ellelia.xtest.flowanalysis.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.xtest.language.api.IModelMethod;

public class FailedGraphCreationResult extends AbstractFailedGraphCreationResult {

  private static final long serialVersionUID = 1L;

  private final IModelMethod _method;

  public FailedGraphCreationResult( IModelMethod method ) {
    _method = method;
  }

  @Override
  public LocalGraphCreationException getException() {
    return null;
  }

  @Override
  public IModelMethod getMethod() {
    return _method;
  }

}
