package com.ellelia.xtest.common.parallel.serial;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

class SerialJobInterruptedException
extends InterruptedException
{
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
  SerialJobInterruptedException( Throwable cause )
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
    throw new NotSerializableException( getClass().getName() );
  }

}
