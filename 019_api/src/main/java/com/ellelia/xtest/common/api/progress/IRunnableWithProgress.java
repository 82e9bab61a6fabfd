package com.ellelia.xtest.common.api.progress;

import java.lang.reflect.InvocationTargetException;

/**
 * Work which reports its progress to a monitor.
 */
public interface IRunnableWithProgress
{
  /**
   * Runs the work.
   * @param monitor monitor of the progress
   * @throws InvocationTargetException wraps an exception thrown by the work
   * @throws InterruptedException when the work was canceled
   */
  void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException;
}
