/*
 * Models a thrown exception as plain data: a type name, a message, an optional cause, and path
 * elements that stand in for stack frames. equals compares all four, following the cause chain
 * recursively. framesInCommonWithCause counts how many trailing frames this trace shares with its
 * cause's trace.
 */
package com.ellelia.xtest.results.api;

import java.util.Arrays;

/**
 *  This class is a copy of {@link java.lang.Throwable} class adapted to be used for
 * static analysis purposes.
 */
public abstract class AbstractThrowable implements IThrowable {

  private final IPathElement[] _elements;

  /**
   * @see Throwable#getCause()
   */
  private final IThrowable _cause;

  private final String     _sType;
  private final String     _sMessage;

  /**
   * @param cause exception cause
   * @param sType exception type
   * @param elements stack trace elements
   * @param sMessage the exception's message
   */
  protected AbstractThrowable( IThrowable cause, String sType, IPathElement[] elements, String sMessage ) {
    _cause = cause;
    _sType = sType;
    _elements = elements;
    _sMessage = sMessage;
  }

  public final IPathElement[] getElements() {
    return _elements;
  }

  public final IThrowable getCause() {
    return _cause;
  }

  public final String getType() {
    return _sType;
  }

  public final String getMessage() {
    return _sMessage;
  }

  @ Override
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    }
    if( !(obj instanceof IThrowable) ) {
      return false;
    }
    
    IThrowable throwable = (IThrowable)obj;
    // Equality needs the same type, a null-tolerant match of message and cause, and element arrays
    // that are equal position by position.
    if( _sType.equals( throwable.getType() ) &&
      equals( _sMessage, throwable.getMessage() ) &&
      equals( _cause, throwable.getCause()) &&
      Arrays.equals( _elements, throwable.getElements() ) ) {
      
      return true;  
    }
    return false;
  }

  @ Override
  public int hashCode() {
    // Only the message and cause feed the hash, so throwables that differ only in type or elements
    // get the same hash.
    int result = 31 * (_sMessage == null ? 0 : _sMessage.hashCode());
    result = 31 * result + (_cause == null ? 0 : _cause.hashCode());
    return result;
  }

  public final int framesInCommonWithCause() {
    IThrowable cause = getCause();
    if( cause == null ) {
      return 0;
    }
    IPathElement[] trace = getElements();
    IPathElement[] causedTrace = cause.getElements();
    // Both traces are walked backwards from their last frame while the frames match. For a trace
    // of 5 and a cause trace of 3 whose last two frames match, m ends at 2 and the result is 5 - 1
    // - 2 = 2.
    int m = trace.length - 1, n = causedTrace.length - 1;
    while( m >= 0 && n >= 0 && trace[m].equals( causedTrace[n] ) ) {
      m--;
      n--;
    }
    
    return trace.length - 1 - m;
  }

  /**
   * True when both are the same reference, including both null, or when the first is non-null and
   * equals the second.
   */
  private static boolean equals( Object obj1, Object obj2) {
    if( obj1 == obj2 || (obj1 != null && obj1.equals( obj2 )) ) {
      return true;
    }
    return false;
  }

}
