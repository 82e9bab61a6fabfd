package com.ellelia.xtest.common;

/**
 * A safe over-arching class for running UI runnables.
 *
 */
public abstract class SafeUIRunnable extends SafeRunnable {

  /*
   * Only default constructor for SafeUIRunnable should be available in subclasses
   */

  /*
  *  Implements the run method in a safe manner - exceptions are logged.
  */
  @Override
  final public void run() {
    // Final so subclasses keep the logging wrapper from SafeRunnable.
    super.run();
  }

  /*
   * Implements the actual run method for runnable.  Throwing exceptions is permitted. 
   */
  @Override
  protected abstract void runImpl() throws Throwable;
}
