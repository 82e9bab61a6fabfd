package com.ellelia.xtest.cpp.util;

/**
 * This exception is used to break normal execution flow and go directly to the single place where the execution ends with some failure
 * 
 */
public class BreakExecutionException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  private int _iExitCode = 0;
  private boolean _isError = false;

  private static final String _BREAKING_EXECUTION_FLOW = "Breaking execution flow"; //$NON-NLS-1$

  public BreakExecutionException(String sReason, Throwable t, int iExitCode, boolean isError) {
    // A null reason leaves the message as the bare prefix, with no trailing colon.
    super(_BREAKING_EXECUTION_FLOW + (sReason != null ? ": " + sReason : ""), t); //$NON-NLS-1$ //$NON-NLS-2$
    _iExitCode = iExitCode;
    _isError = isError;
  }

  /**
   * The short form always reports the break as not being an error.
   */
  public BreakExecutionException(String sReason, Throwable t, int iExitCode) {
    this(sReason, t, iExitCode, false);
  }

  public int getExitCode() {
    return _iExitCode;
  }

  public boolean isError() {
    return _isError;
  }
}
