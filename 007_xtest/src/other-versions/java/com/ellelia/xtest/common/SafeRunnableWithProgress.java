/*
 * Base class for progress-reporting tasks: run calls the subclass's runImpl and logs any Throwable
 * instead of rethrowing it.
 */
package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;

import java.lang.reflect.InvocationTargetException;

/**
 *  Safe realization of RunnableWithProgress for suppressing not processed exceptions
 */

public abstract class SafeRunnableWithProgress implements IRunnableWithProgress {

  @Override
  public final void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {
    try {
      runImpl( monitor );
    }
    catch( Throwable t ) {
      Logger.getLogger().error( t );
    }
    finally {
      // The monitor's task is ended on both success and failure, so a failing runImpl still closes
      // the progress report.
      monitor.endTask();
    }
  }

  protected abstract void runImpl( IProgressMonitor monitor ) throws Throwable;
}
