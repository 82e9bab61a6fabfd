package com.ellelia.xtest.common.process;

import java.util.concurrent.Semaphore;

/**
 * Abstraction of a launched native process: its streams, exit value and termination.
 */
public interface IParasoftProcess {

  /**
   * No locking is required.
   *
   * @return For example, a running Interrupt semaphore.
   */
  Semaphore getProcessFinalizer();

  /**
   * @return process label.
   */
  String getLabel();

  /**
   * @return proxy to read streams content.
   * @throws UnsupportedOperationException if no streams for the process that can be read available.
   */
  IParasoftStreamsProxy getStreamsProxy();

  /**
   * Returns process exit value if process is terminated.
   *
   * @throws IllegalStateException if process is not terminated.
   * @see Process#exitValue()
   */
  int getExitValue();

  /**
   * @return <code>false</code> if can't terminate process i.e. streams can't be closed.
   */
  boolean canTerminate();

  /**
   * @see Process#isAlive()
   */
  boolean isTerminated();

  /**
   * @see Process#destroy()
   */
  void terminate();

}
