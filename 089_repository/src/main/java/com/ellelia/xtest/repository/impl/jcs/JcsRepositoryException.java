/*
 * Wraps failures of the JCS repository, from cache exceptions or serializer errors, built either
 * from a message or from a cause.
 */
package com.ellelia.xtest.repository.impl.jcs;

import com.ellelia.xtest.repository.api.RepositoryException;

/**
 * Exception thrown by the JCS repository.
 */
public class JcsRepositoryException extends RepositoryException{

  private static final long serialVersionUID = -3500754176829211460L;

  public JcsRepositoryException(String sMessage) {
    super(sMessage);
  }

  public JcsRepositoryException(Throwable oCause) {
    super(oCause);
  }

}
