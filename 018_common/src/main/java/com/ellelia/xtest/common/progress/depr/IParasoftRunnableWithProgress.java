package com.ellelia.xtest.common.progress.depr;

import java.lang.reflect.InvocationTargetException;

/** An work to execute that can be cancelled and tracks its progress */
public interface IParasoftRunnableWithProgress {

  /**
   * The given monitor carries both the progress and the cancellation state for this run.
   */
  public abstract void run( IParasoftProgressMonitor monitor )
    throws InvocationTargetException, InterruptedException;
}
