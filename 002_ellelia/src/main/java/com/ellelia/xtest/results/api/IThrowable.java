package com.ellelia.xtest.results.api;

/**
 * An exception (possibly with a chain of causes) reported by a test, with its stack trace as path
 * elements.
 */
public interface IThrowable {

  /**
   * Returns the cause of this throwable, or <code>null</code>.
   */
  public IThrowable getCause();

  /**
   * Returns the message of this throwable.
   */
  public String getMessage();

  /**
   * Returns the fully qualified type name of this throwable, e.g. java.lang.NullPointerException.
   */
  public String getType();

  /**
   * Returns the stack trace elements.
   */
  public IPathElement[] getElements();

}
