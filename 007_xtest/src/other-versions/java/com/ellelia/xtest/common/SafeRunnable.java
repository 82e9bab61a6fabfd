package com.ellelia.xtest.common;

/**
 *  SafeRunnable class is to able catch all exceptions during active task processing.
 */
public abstract class SafeRunnable implements Runnable {

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  final public void run() {
    // Any Throwable from runImpl, including Errors, is logged and swallowed, so a thread or
    // executor running this never sees a failure.
    try {
      runImpl();
    } catch( Throwable t ) {
      Logger.getLogger().error( t );
    }
  }

  /**
   * Runnable implementation
   * @throws Throwable
   */
  protected abstract void runImpl() throws Throwable;
}
