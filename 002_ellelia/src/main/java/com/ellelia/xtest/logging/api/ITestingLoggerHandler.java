package com.ellelia.xtest.logging.api;

/**
 * Logger handler used by tests, which may let an error thrown while logging reach the caller.
 */
public interface ITestingLoggerHandler extends ILoggerHandler
{
  /**
   * @param error the error thrown while logging
   * @return <code>true</code> if the error should be rethrown to the caller of the logger
   */
  boolean canThrowDuringLogging( Error error );
}
