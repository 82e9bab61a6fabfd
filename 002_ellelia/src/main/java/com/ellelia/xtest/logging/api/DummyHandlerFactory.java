package com.ellelia.xtest.logging.api;

/**
 * Factory of {@link DummyHandler}s: turns the logging off.
 */
public class DummyHandlerFactory implements ILoggerHandlerFactory
{
  /**
   * One shared handler serves every logger name, so every handler this factory returns is the same
   * instance.
   */
  private static final DummyHandler HANDLER = new DummyHandler();

  public ILoggerHandler getHandler( String sName )
  {
    return HANDLER;
  }

  public ILoggerHandler getHandler()
  {
    return HANDLER;
  }

  public String getDefaultName()
  {
    return HANDLER.getName();
  }

  public boolean isInitialized()
  {
    return true;
  }

  /**
   * There is nothing to switch: messages stay dropped either way.
   */
  public void switchLoggingOn()
  {}

  public void switchLoggingOff()
  {}
}
