package com.ellelia.xtest.common.api.ai.recommendations;

/**
 * Thrown when a recommendation cannot be prepared (missing source, bad prompt...).
 */
public class ExecutionException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ExecutionException( String sMessage )
  {
    super( sMessage );
  }

  /**
   * Keeps the underlying failure as the cause, so its stack trace stays visible.
   */
  public ExecutionException( String sMessage, Throwable cause )
  {
    super( sMessage, cause );
  }
}
