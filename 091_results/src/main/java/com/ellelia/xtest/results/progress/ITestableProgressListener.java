package com.ellelia.xtest.results.progress;

import com.ellelia.xtest.common.api.ITestableInput;

/**
 * Listens for testable start/stop events.
 */
public interface ITestableProgressListener
{
  /**
   * Pass on the testable start event.
   */
  public void testableStarted(ITestableInput aTestable);
  
  /**
   * Pass on the testable stop event.
   */
  public void testableStopped(ITestableInput aTestable);
}
