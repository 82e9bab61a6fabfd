package com.ellelia.xtest.common;

import com.ellelia.xtest.common.logging.EnhancedLogger;
import com.ellelia.xtest.logging.api.ParasoftLevel;
import com.ellelia.xtest.logging.api.ParasoftLogger;

/***************************************************************
 * <p>Runtime exception thrown by tools.</p>
 ***************************************************************/
public class ParasoftRuntimeException extends RuntimeException {

  private static final long serialVersionUID = -1;

  /***************************************************************
   * Constructs message only Exception.
   * @param sMessage exception message.
   ***************************************************************/
  public ParasoftRuntimeException( String sMessage ) {
    this( sMessage, null );
  }

  /***************************************************************
   * Constructs exception wrapping the given cause, using its message.
   * @param cause exception being foundation of runtime exception.
   ***************************************************************/
  public ParasoftRuntimeException( Throwable cause ) {
    // The cause must not be null, since its message is read first.
    this( cause.getMessage(), cause );
  }

  /***************************************************************
   * Constructs exception with both message and cause set.
   * @param sMessage exception message.
   * @param cause forced cause.
   ***************************************************************/
  public ParasoftRuntimeException( String sMessage, Throwable cause ) {
    // The cause is kept in its own field instead of being passed to super; getCause returns this
    // field.
    super( sMessage );
    _cause = cause;
  }

  /***************************************************************
   * Creates composite exception from both exception description and additional information.
   * @param constantMessage readable text of an exception.
   * @param additionalInfo additional information being joined with {@link ParasoftException#createLineSeparatedMessage(String, Object)}.
   ***************************************************************/
  public ParasoftRuntimeException( String constantMessage, Object additionalInfo ) {
    // This overload is chosen only for a non-String, non-Throwable second argument; a String goes
    // to the (String, Throwable) form only if it is typed as a Throwable.
    this( ParasoftException.createLineSeparatedMessage( constantMessage, additionalInfo ) );
  }

  /***************************************************************
   * Wrapper for {@link ParasoftRuntimeException#ParasoftRuntimeException(String, Object)}
   * @param constantMessage readable text of an exception
   * @param additionalInfo additional information being joined with exception message.
   * @param cause caused exception.
   ***************************************************************/
  public ParasoftRuntimeException( String constantMessage, Object additionalInfo, Throwable cause ) {
    this( ParasoftException.createLineSeparatedMessage( constantMessage, additionalInfo ), cause );
  }

  /**
   * Final, so subclasses cannot change the cause that the constructors stored.
   */
  @Override
  public final Throwable getCause() {
    return _cause;
  }

  /***************************************************************
   * This functions logs the supplied throwable at a given log level (warn, by default).
   * If the variable to enable throwing Exceptions is true it will directly throw them as they come.
   * Used to encapsulate exception throwing behavior.
   * @param logger logger to use
   * @param warnLevel ParasoftLevel for logging
   * @param throwable Throwable instance
   **************************************************************/
  public static void handleException( ParasoftLogger logger, Throwable throwable, ParasoftLevel warnLevel ) {
    // When the flag is on the throwable is rethrown and nothing is logged; checked exceptions are
    // wrapped so they can be thrown unchecked.
    if (_SHOULD_THROW_EXCEPTION) {
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      } else if(throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        throw new ParasoftRuntimeException( throwable );
      }
    }

    // Any level other than DEBUG or WARN, including null, logs as an error.
    if( ParasoftLevel.DEBUG.equals( warnLevel )) {
      logger.debug( throwable );
    } else if( ParasoftLevel.WARN.equals( warnLevel )) {
      logger.warn( throwable );
    } else {
      logger.error( throwable );
    }
  }

  /***************************************************************
   * This function is a short-form of {@link #handleException(ParasoftLogger, Throwable, ParasoftLevel)}
   * using {@link ParasoftLevel#WARN} warning level.
   * @param logger logger to use
   * @param throwable Throwable instance
   ***************************************************************/
  public static void handleException( ParasoftLogger logger, Throwable throwable ) {
    handleException( logger, throwable, ParasoftLevel.WARN );
  }

  public static void handleException( EnhancedLogger logger, Throwable throwable ) {
    handleException( logger.getParasoftLogger(), throwable );
  }

  /***************************************************************
   * For debug purposes it is possible to change a behavior of catching exceptions to throwing them.
   * This is not a flag for disabling exceptions! This method is used to throw Errors and Exceptions
   * instead of them being logged.
   * @param bShouldThrowException true to throw handled exceptions instead of logging them
   ***************************************************************/
  public static void setShouldThrowException( boolean bShouldThrowException ) {
    _SHOULD_THROW_EXCEPTION = bShouldThrowException;
  }

  /**
   * This static field is not volatile, so a change may not be seen at once by other threads.
   */
  private static boolean _SHOULD_THROW_EXCEPTION = false;
  private final Throwable _cause;
}
