package com.ellelia.xtest.common;

import com.ellelia.xtest.logging.api.ParasoftLevel;
import com.ellelia.xtest.logging.api.ParasoftLogger;

public class ParasoftRuntimeException extends RuntimeException {

  public ParasoftRuntimeException(String sMessage) {
    // The cast selects the (String, Throwable) constructor.
    this(sMessage, (Throwable)null);
  }

  public ParasoftRuntimeException(Throwable thr) {
    this(thr.getMessage(), thr);
  }

  public ParasoftRuntimeException(String sMessage, Throwable cause) {
    super(sMessage);
    _cause = cause;
  }

  public ParasoftRuntimeException(String constantMessage, Object additionalInfo) {
    this(ParasoftException.createLineSeparatedMessage(constantMessage, additionalInfo));
  }

  public ParasoftRuntimeException(String constantMessage, Object additionalInfo, Throwable cause) {
    this(ParasoftException.createLineSeparatedMessage(constantMessage, additionalInfo), cause);
  }

  @Override
  public final Throwable getCause() {
    return _cause;
  }

  /**
   * Tries to guess the most proper type of the specified exception in exception hierarchy and rethrows it.
   * If exceptions are not to be rethrown then logs it with the given log-level.</br>
   * Exceptions are rethrown only if enabled by {@link #setShouldThrowException(boolean)} (default is false).
   * 
   * @param logger The logger
   * @param throwable The Throwable instance
   * @param warnLevel The warning level if not rethrown exception
   */
  public static void handleException(ParasoftLogger logger, Throwable throwable, ParasoftLevel warnLevel) {
    // When rethrowing, unchecked exceptions and errors keep their own type; checked ones are
    // wrapped so they can propagate without a throws clause.
    if (ParasoftRuntimeException._SHOULD_THROW_EXCEPTION) {
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException)throwable;
      }
      else if (throwable instanceof Error) {
        throw (Error)throwable;
      }
      else {
        throw new ParasoftRuntimeException(throwable);
      }
    }
    else {
      // Any level other than DEBUG or WARN, including null, is logged as an error.
      if (ParasoftLevel.DEBUG.equals(warnLevel)) {
        logger.debug(throwable);
      }
      else if (ParasoftLevel.WARN.equals(warnLevel)) {
        logger.warn(throwable);
      }
      else {
        logger.error(throwable);
      }
    }
  }

  /**
   * Tries to guess the most proper type of the specified exception in exception hierarchy and rethrows it.
   * If exceptions are not to be rethrown then logs it with warn level.</br>
   * Exceptions are rethrown only if enabled by {@link #setShouldThrowException(boolean)} (default is false).
   * 
   * @param logger The logger
   * @param throwable The Throwable instance
   */
  public static void handleException(ParasoftLogger logger, Throwable throwable) {
    handleException(logger, throwable, ParasoftLevel.WARN);
  }

  /**
   * Sets the flag used by the <code>handleException()</code> methods.
   * 
   * @param bShouldThrowException Indicates if exceptions should be rethrown (default is false)
   */
  public static void setShouldThrowException(boolean bShouldThrowException) {
    // This flag is static and not volatile, so it applies to every caller and other threads may
    // not see a change at once.
    _SHOULD_THROW_EXCEPTION = bShouldThrowException;
  }

  private static final long   serialVersionUID      = -1L;

  private static boolean _SHOULD_THROW_EXCEPTION = false;

  private final Throwable _cause;
}
