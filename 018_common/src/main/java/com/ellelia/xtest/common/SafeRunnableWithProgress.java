package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;

import java.lang.reflect.InvocationTargetException;

/**
 * Base over-arching class for running all SafeRunnableWithProgress instances.
 *
 */
public abstract class SafeRunnableWithProgress implements IRunnableWithProgress {

  /*
   * Only default constructor for SafeRunnableWithProgress should be available in subclasses
   */

  /*
   * Implements the run method in a safe manner - ensures exceptions are handled.
   * @see com.ellelia.xtest.common.api.progress.IRunnableWithProgress#run(com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  final public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
    // Exceptions from runImpl are only logged and never reach the caller, despite the declared
    // throws clause.
    try { 
      runImpl(monitor); 
    }catch(Throwable thr){
      Logger.getLogger().error(thr);
    }finally{
      // The finally block ends the task on the monitor on both success and failure.
      monitor.endTask();
    }
  }

  /*
   * Implements the actual run method for runnable.  Throwing exceptions is permitted. 
   */
  protected abstract void runImpl(IProgressMonitor monitor) throws Throwable;
}
