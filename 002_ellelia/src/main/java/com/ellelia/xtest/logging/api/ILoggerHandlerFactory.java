package com.ellelia.xtest.logging.api;

/**
 * Creates the {@link ILoggerHandler}s used by {@link ParasoftLogger}.
 */
public interface ILoggerHandlerFactory
{
  /** @return handler for the logger of given name */
  ILoggerHandler getHandler( String sName );

  /** @return handler of the default logger */
  ILoggerHandler getHandler();

  /** @return name of the default logger */
  String getDefaultName();

  /** @return <code>true</code> if this factory is initialized and can be used */
  boolean isInitialized();

  /** Turns the logging on. */
  void switchLoggingOn();

  /** Turns the logging off. */
  void switchLoggingOff();
}
