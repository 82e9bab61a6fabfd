package com.ellelia.xtest.scontrol.api;

/**
 * Signals that some error occurred during a source control operation.
 */
public class SourceControlException extends Exception 
{
  /**
   * Creates a <code>SourceControlException</code> with a cause.
   * @param t the cause of the exception.
   */
  public SourceControlException( Throwable t )
  {
    // The message is taken from the cause's toString, or is null if the cause is null.
    super( t );
  }
  
  /**
   * Creates a <code>SourceControlException</code> with a message
   * describing the cause and the resource it applied to.
   * @param msg the description of the exception.
   */
  public SourceControlException( String msg )
  {
    super( msg );
  }
  
  /**
   * Creates a <code>SourceControlException</code> with a message
   * describing the cause, the offending exception,
   * and the resource it applied to.
   * @param msg the description of the exception.
   * @param t the cause of the exception.
   */
  public SourceControlException( String msg, Throwable t )
  {
    super( msg, t );
  }
  
  /**
   * Serialization keeps the default Throwable fields and no other state.
   */
  private static final long serialVersionUID = 1L;
}
