package com.ellelia.xtest.logging.log4j;

import com.ellelia.xtest.logging.api.ILoggerHandler;
import com.ellelia.xtest.logging.api.ParasoftLevel;

import java.util.function.Supplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is wrapping class around Log4J loggers. Replace this implementation if you want to switch 
 * over to different logging framework.
 */
public class Log4jHandler implements ILoggerHandler {

  private final static String LOG4J_HANDLER_NAME = "Log4j Handler";
  /**
   * Shared by every handler instance and checked before each log call, so switching it off
   * silences all handlers at once. It is neither volatile nor synchronized.
   */
  private static boolean LOGGING_SWITCH = true;

  private final Logger _logger;

  /**
   * @param logger - actual (Log4j) logger
   */
  public Log4jHandler( Logger logger ) {
    super();
    _logger = logger;
  }

  public String getName() {
    String sLoggerName = _logger.getName();
    // Falls back to a fixed label when the wrapped logger reports no name.
    return sLoggerName != null ? sLoggerName : LOG4J_HANDLER_NAME;
  }

  public void log( String sWrapperClassName, ParasoftLevel level, Object object, Throwable throwable ) {
    if (LOGGING_SWITCH){
      // The wrapper class name is passed as the fully qualified class name, so Log4j reports the
      // caller's location rather than this class.
      _logger.log( sWrapperClassName, Log4jParasoftLevel.toLevel( level ), object, throwable );
    }
  }

  public void log( String sWrapperClassName, ParasoftLevel level, Supplier<Object> objectSupplier, Throwable throwable ) {
    if (LOGGING_SWITCH){
      // The supplier is only invoked if Log4j finds the level enabled, so costly messages are
      // never built when filtered out.
      Level log4jLevel = Log4jParasoftLevel.toLevel( level );
      if (_logger.isEnabledFor( log4jLevel )) {
        _logger.log( sWrapperClassName, log4jLevel, objectSupplier.get(), throwable );
      }
    }
  }

  /**
   * Switch logging on
   */
  public static void switchLoggingOn() {
    LOGGING_SWITCH = true;
  }

  /**
   * Switch logging off
   */
  public static void switchLoggingOff() {
    LOGGING_SWITCH = false;
  }

}
