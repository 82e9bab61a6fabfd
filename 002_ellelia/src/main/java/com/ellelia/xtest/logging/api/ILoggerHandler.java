package com.ellelia.xtest.logging.api;

import java.util.function.Supplier;

/**
 * Backend of a {@link ParasoftLogger}: writes the messages to the logging framework in use.
 */
public interface ILoggerHandler
{
  /** @return name of this handler (the logger name) */
  String getName();

  /**
   * Logs the message.
   * @param sWrapperClassName name of the wrapper class, used to find the location of the call
   * @param level level of the message
   * @param oMessage message
   * @param oThrowable throwable to log, may be <code>null</code>
   */
  void log( String sWrapperClassName, ParasoftLevel level, Object oMessage, Throwable oThrowable );

  /**
   * Logs the message built by the supplier.
   * @param sWrapperClassName name of the wrapper class, used to find the location of the call
   * @param level level of the message
   * @param messageSupplier supplier of the message
   * @param oThrowable throwable to log, may be <code>null</code>
   */
  default void log( String sWrapperClassName, ParasoftLevel level, Supplier<Object> messageSupplier, Throwable oThrowable )
  {
    // The supplier is always called, even when the level would be filtered out. A handler that
    // wants lazy building must override this method. A null supplier throws NullPointerException.
    log( sWrapperClassName, level, messageSupplier.get(), oThrowable );
  }
}
