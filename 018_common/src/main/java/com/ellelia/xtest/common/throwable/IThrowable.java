package com.ellelia.xtest.common.throwable;

/**
 * A runtime standard throwable in possible chain.
 */
@Deprecated
public interface IThrowable {

  /**
   * Constant indicating that the throwable chain is empty.
   */
  public static final IThrowable[] EMPTY = new IThrowable[ 0 ];

  /**
   * Returns nullable link to nested exception cause.
   * @return nullable link to nested exception cause.
   */
  public IThrowable getCause();

  /**
   * Returns the throwable message if it exists.
   * @return Never null.
   */
  public String getMessage();

  /**
   * Returns the full qualified class name of the exception. Example: java.lang.ClassNotFoundException.
   * @return Never null.
   */
  public String getType();

  /**
   * Returns non empty array of StackTraceElement.
   * @return array of IStackTraceElements.
   */
  public IStackTraceElement[] getElements();
}
