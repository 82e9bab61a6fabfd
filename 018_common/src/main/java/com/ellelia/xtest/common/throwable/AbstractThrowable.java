package com.ellelia.xtest.common.throwable;

import com.ellelia.xtest.common.UObject;

import java.util.Arrays;

/**
 * Base implementation of an {@link IThrowable}.
 */
@Deprecated
public abstract class AbstractThrowable implements IThrowable {

  /**
   * This is the only mutable field. setElements can replace the trace after construction, which
   * changes the results of equals and framesInCommonWithCause.
   */
  private IStackTraceElement[] _elements;

  private final IThrowable     _cause;
  private final String         _sType;
  private final String         _sMessage;

  /**
   * Creates a throwable.
   * @param cause The cause or null if none.
   * @param sType The throwable type. Never null.
   * @param elements The throwable elements. Never null.
   * @param sMessage The throwable message. Never null.
   */
  protected AbstractThrowable( IThrowable cause,
                               String sType,
                               IStackTraceElement[] elements,
                               String sMessage ) {

    _cause = cause;
    _sType = sType;
    _elements = elements;
    _sMessage = sMessage;
  }

  /**
   * @see com.ellelia.xtest.common.throwable.IThrowable#getElements().
   */
  public final IStackTraceElement[] getElements() {

    return _elements;
  }

  public void setElements( IStackTraceElement[] aElements ) {
    _elements = aElements;
  }

  /**
   * @see com.ellelia.xtest.common.throwable.IThrowable#getCause().
   */
  public final IThrowable getCause() {

    return _cause;
  }

  /**
   * @see com.ellelia.xtest.common.throwable.IThrowable#getType().
   */
  public final String getType() {

    return _sType;
  }

  /**
   * @see com.ellelia.xtest.common.throwable.IThrowable#getMessage().
   */
  public final String getMessage() {

    return _sMessage;
  }

  /**
   * @see Object#equals().
   */
  @Override
  public boolean equals( Object obj ) {

    if( obj == this ) {
      return true;
    }
    if( !( obj instanceof IThrowable ) ) {
      return false;
    }
    IThrowable throwable = (IThrowable)obj;
    // Type and message are compared by value and the cause recursively. Elements must match in
    // order and length.
    if( _sType.equals( throwable.getType() ) &&
        UObject.equals( _sMessage, throwable.getMessage() ) &&
        UObject.equals( _cause, throwable.getCause() ) &&
        Arrays.equals( _elements, throwable.getElements() ) ) {
      return true;
    }
    return false;
  }

  /**
   * @see Object#hashCode().
   */
  @Override
  public int hashCode() {

    // Elements are left out of the hash, which stays consistent with equals. The message is
    // dereferenced, so it must not be null.
    int result = 31 * _sMessage.hashCode();
    result = 31 * result + ( _cause == null ? 0 : _cause.hashCode() );
    return result;
  }

  /**
   * Returns the number of the stack frames from the end of this exception's stack trace that are
   * in common with the stack trace of this exception's cause.
   */
  public final int framesInCommonWithCause() {

    IThrowable cause = getCause();
    if( cause == null ) {
      return 0;
    }
    IStackTraceElement[] trace = getElements();
    IStackTraceElement[] causedTrace = cause.getElements();
    // Walk both traces from the outermost frame inward while frames match. Example: trace
    // [a,b,c,d] against cause [x,c,d] stops at b, giving 2.
    int traceIndex = trace.length - 1, causedIndex = causedTrace.length - 1;
    while( traceIndex >= 0 &&
           causedIndex >= 0 &&
           trace[traceIndex].equals( causedTrace[causedIndex] ) ) {
      traceIndex--;
      causedIndex--;
    }
    // When the last frames already differ this gives 0.
    return trace.length - 1 - traceIndex;
  }
}
