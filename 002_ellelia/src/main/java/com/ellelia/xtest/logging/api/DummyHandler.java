package com.ellelia.xtest.logging.api;

/**
 * Handler which drops every message.
 */
public class DummyHandler implements ILoggerHandler
{
  private static final String DUMMY_HANDLER_NAME = "Dummy Handler"; //$NON-NLS-1$

  public String getName()
  {
    return DUMMY_HANDLER_NAME;
  }

  /**
   * Ignores every argument. The supplier overload still calls get() before it reaches this method,
   * so that message is built anyway.
   */
  public void log( String sWrapperClassName, ParasoftLevel level, Object oMessage, Throwable oThrowable )
  {
    // messages are dropped
  }
}
