package com.ellelia.xtest.common.process;

import java.util.concurrent.Semaphore;

/**
 * Default implementation of an Parasoft Process
 *
 */
class ProcessAdapter implements IParasoftProcess {

  private Process          _process      = null;
  private IParasoftStreamsProxy _streamsProxy = null;
  private String           _sLabel       = null;
  /**
   * One permit; waitForFinalization blocks until whoever releases it marks the process as
   * finished.
   */
  private final Semaphore  _processFinalizer = new Semaphore( 1 );

  // Constructor. Wraps the given java.lang.Process together with its label
  // and streams proxy.
  protected ProcessAdapter( Process process, String sLabel, IParasoftStreamsProxy streamsProxy ) {
    _process      = process;
    _sLabel       = sLabel;
    _streamsProxy = streamsProxy;
  }

  @Override
  public Semaphore getProcessFinalizer() { return _processFinalizer; }

  @Override
  public String getLabel() {
    return _sLabel;
  }

  @Override
  public IParasoftStreamsProxy getStreamsProxy() {
    return _streamsProxy;
  }

  @Override
  public int getExitValue() {
    return _process.exitValue();
  }

  @Override
  public boolean canTerminate() {
    // Termination is always allowed.
    return true;
  }

  @Override
  public boolean isTerminated() {
    try {
      // exitValue throws while the process is still running, so this doubles as a non-blocking
      // liveness check.
      _process.exitValue();
      // If an exit value can be obtained the process has terminated.
    } catch( IllegalThreadStateException itse ) {
      // The only exception the above call can generate is the
      // "process has not terminated" exception. In this case return false.
      return false;
    }
    return true;
  }

  @Override
  public void terminate() {
    _process.destroy();
  }
  
  void waitForProcess() throws InterruptedException {
    _process.waitFor();
  }
  
  void waitForFinalization() throws InterruptedException {
    // Takes the only permit; a second caller waits until the permit is released again.
    _processFinalizer.acquire();
  }
}
