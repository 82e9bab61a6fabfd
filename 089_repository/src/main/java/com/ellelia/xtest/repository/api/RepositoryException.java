/*
 * Signals a repository failure by message, cause or both; RepositoryManager's flushAll, closeAll
 * and clearAll rethrow the last one they caught.
 */
package com.ellelia.xtest.repository.api;

import com.ellelia.xtest.common.ParasoftRuntimeException;

public class RepositoryException
  extends ParasoftRuntimeException
{
  public RepositoryException( String sMessage ) {
    super( sMessage );
  }

  public RepositoryException( Throwable cause ) {
    super( cause );
  }

  public RepositoryException(String sMessage, Throwable cause)
  {
    super( sMessage, cause );
  }

  private static final long serialVersionUID = 6292313769425498574L;
}
