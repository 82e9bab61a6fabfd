/*
 * Checked exception that stores its cause in its own final field and returns it from a final
 * getCause, instead of handing the cause to Exception. Constructors that take a constant message
 * and additional info join the two through createLineSeparatedMessage, which
 * ParasoftRuntimeException also calls. readObject refuses deserialization.
 */
package com.ellelia.xtest.common;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

public class ParasoftException extends Exception {

  public ParasoftException(String sMessage) {
    this(sMessage, (Throwable)null);
  }

  public ParasoftException(String constantMessage, Object additionalInfo) {
    this(createLineSeparatedMessage(constantMessage, additionalInfo));
  }

  public ParasoftException(Throwable cause) {
    // The message is taken from the cause, so a null cause throws NullPointerException here.
    super(cause.getMessage());
    _cause = cause;
  }

  public ParasoftException(String sMessage, Throwable cause) {
    super(sMessage);
    _cause = cause;
  }

  public ParasoftException(String constantMessage, Object additionalInfo, Throwable cause) {
    super(createLineSeparatedMessage(constantMessage, additionalInfo));
    _cause = cause;
  }

  @Override
  public final Throwable getCause() {
    return _cause;
  }


  /**
   * Use with care!
   */
  public static void stripStackTrace(Throwable exception) {
    exception.setStackTrace(_EMPTY_STACK_TRACE);
  }

  public static String createLineSeparatedMessage(String constantMessage, Object additionalInfo){
    // String.valueOf turns a null constantMessage into "null", but a null additionalInfo throws
    // NullPointerException. Example: ("Failed", 42) gives "Failed", then LINE_SEPARATOR, then
    // "42".
    return new StringBuilder(String.valueOf(constantMessage)).append(IStringConstants.LINE_SEPARATOR).append(additionalInfo.toString()).toString();
  }

  private void readObject(ObjectInputStream in) throws IOException {
    // Deserializing this class or any subclass fails with the runtime class name.
    throw new NotSerializableException(getClass().getName());
  }

  private static final long                 serialVersionUID          = -1L;
  private static final StackTraceElement[]  _EMPTY_STACK_TRACE        = new StackTraceElement[0];

  private final Throwable _cause;
}
