/*
 * Unchecked exception that carries an exit code, read through getExitCode. Every constructor that
 * takes no code uses 1. Unlike ParasoftException, the message and cause go straight to
 * RuntimeException. Deserialization is refused by readObject.
 */
package com.ellelia.xtest.common;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

public class ParasoftRuntimeExitException extends RuntimeException {

  public ParasoftRuntimeExitException() {
    this(1);
  }
  
  public ParasoftRuntimeExitException(String sMessage) {
    this(sMessage, 1);
  }

  public ParasoftRuntimeExitException(Throwable cause) {
    this(cause, 1);
  }
 
  public ParasoftRuntimeExitException(int exitCode) {
    // The implicit no-argument super constructor leaves both message and cause null.
    _exitCode = exitCode;
  }
  
  public ParasoftRuntimeExitException(String sMessage, Throwable cause) {
    this(sMessage, cause, 1);
  }
  
  public ParasoftRuntimeExitException(String sMessage, int exitCode) {
    super(sMessage);
    _exitCode = exitCode;
  }

  public ParasoftRuntimeExitException(Throwable cause, int exitCode) {
    // RuntimeException(Throwable) sets the message to cause.toString(), or to null when cause is
    // null.
    super(cause);
    _exitCode = exitCode;
  }
  public ParasoftRuntimeExitException(String sMessage, Throwable cause, int exitCode) {
    super(sMessage, cause);
    _exitCode = exitCode;
  }

  public int getExitCode(){
    return _exitCode;
  }

  private void readObject(ObjectInputStream in) throws IOException {
    // Any attempt to deserialize fails with NotSerializableException naming the runtime class.
    throw new NotSerializableException(getClass().getName());
  }

  private static final long serialVersionUID =  -1L;
 
  private final int _exitCode;
}
