package com.ellelia.xtest.common.throwable;

import com.ellelia.xtest.common.api.ITestableInput;

import java.util.Map;

/**
 * An element in a stack trace of a throwable.
 */
public interface IStackTraceElement {

  /**
   * Constant indicating that the stack trace is empty.
   */
  public static final IStackTraceElement[] EMPTY = new IStackTraceElement[ 0 ];

  /**
   * Returns the test input for the element.
   * @return The instance of a testable input or null if none. Never throws any exception.
   */
  public ITestableInput getTestableInput();

  /**
   * Returns the 1-based position within the element text. If the line cannot be
   * determined or the stack trace element is not associated with any input (line) then a value of
   * -1 should be returned. It is possible for the line number to be reported even if no source
   * file is.
   * @return The 1-based line number.
   */
  public int getLineNumber();

  /**
   * Returns the description of the element.
   * @return not null string which describes the element.
   */
  public String getDescription();

  /**
   * Add custom extra attribute of the element.
   */
  public void addAttribute( final String sName,
                            final String sValue );

  /**
   * Get custom extra attributes of the element.
   */
  public Map<String, String> getAttributes();

  /**
   * Get custom extra attribute of the element.
   */
  public String getAttribute( final String sName );
}
