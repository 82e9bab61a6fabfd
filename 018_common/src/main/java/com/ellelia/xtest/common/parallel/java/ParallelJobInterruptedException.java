package com.ellelia.xtest.common.parallel.java;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * Report of problem in parallel worker or job implementation.
 */
class ParallelJobInterruptedException
extends InterruptedException
{
  /**
   * Held in its own field because InterruptedException has no constructor that takes a cause.
   */
  private final Throwable _cause;

  /**
   * For compatibility serial interface.</br>
   * Add to increase/reset {@link #serialVersionUID} for any changes.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates instance of exception.
   * 
   * @param cause Cause of problem.
   */
  ParallelJobInterruptedException( Throwable cause )
  {
    _cause = cause;
  }

  /**
   * @return Description of cause in problem.
   */
  public @Override Throwable getCause()
  {
    return _cause;
  }

  /**
   * Prevents serialization unsupported class.
   * 
   * @param in Stream with serialization.
   * @throws IOException Always.
   */
  private void readObject( ObjectInputStream in ) throws IOException
  {
    // Any attempt to deserialize this exception fails with NotSerializableException.
    throw new NotSerializableException( getClass().getName() );
  }

}
