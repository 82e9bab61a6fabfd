/*
 * Runtime exception that carries a process exit code alongside the usual message and cause; each
 * constructor not given a code passes 1 down the chain, and getExitCode returns the stored value.
 */
package com.ellelia.xtest.common;

/***************************************************************
 * <p>Runtime exception thrown by tools.</p>
 * <p>Carries the exit code to be used when this exception is thrown (1 by default).</p>
 ***************************************************************/
public class ParasoftRuntimeExitException extends RuntimeException {

  private static final long serialVersionUID = -1;

  public ParasoftRuntimeExitException() {
    this(1);
  }

  public ParasoftRuntimeExitException( String sMessage ) {
    this( sMessage, 1 );
  }

  public ParasoftRuntimeExitException( Throwable cause ) {
    this( cause, 1 );
  }

  /**
   * Sets no message or cause; the no-argument constructor lands here with 1.
   */
  public ParasoftRuntimeExitException( int _exitCode ) {
    this._exitCode = _exitCode;
  }

  public ParasoftRuntimeExitException( String sMessage, Throwable cause ) {
    this( sMessage, cause, 1 );
  }

  public ParasoftRuntimeExitException( String sMessage, int _exitCode ) {
    super( sMessage );
    this._exitCode = _exitCode;
  }

  public ParasoftRuntimeExitException( Throwable cause, int _exitCode ) {
    // Throwable(cause) takes its message from cause.toString() when the cause is non-null.
    super( cause );
    this._exitCode = _exitCode;
  }

  public ParasoftRuntimeExitException( String sMessage, Throwable cause, int _exitCode ) {
    super( sMessage, cause );
    this._exitCode = _exitCode;
  }

  public int getExitCode() {
    return _exitCode;
  }

  /**
   * Final, so every constructor path must assign it exactly once.
   */
  private final int _exitCode;
}
