package com.ellelia.xtest.common.process;

/**
 * The listener interface for receiving notifications of process status changes.
 *
 */
public interface IProcessMonitor {

  public void processStarted( String label );

  /**
   * Reports the exit status of the process identified by the same label given to processStarted.
   */
  public void processExited( String label, int exitstatus );
}
