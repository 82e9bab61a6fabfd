package com.ellelia.xtest.common;

/**
 * Base over-arching class for running all safe runnable (not throwing exceptions as thread might not
 * have exception handler installed).
 */
public abstract class SafeRunnable implements Runnable {

  /*
   * Only default constructor for SafeRunnable should be available in subclasses
   */

  /*
  *  Implements the run method in a safe manner - validates exceptions.
  */
  @Override
  public void run() {
    // Every Throwable, including Error, is logged and swallowed so the thread never ends through
    // an uncaught exception.
    try {
      runImpl();
    } catch (Throwable thr) {
      Logger.getLogger().error(thr);
    }
  }

  /*
   * Implements the actual run method for runnable.  Throwing exceptions is permitted. 
   */
  protected abstract void runImpl() throws Throwable;
}
