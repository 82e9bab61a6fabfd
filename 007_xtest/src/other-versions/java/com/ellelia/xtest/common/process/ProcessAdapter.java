package com.ellelia.xtest.common.process;

/**
 * Provides the adapter of java.lang.Process to IParasoftProcess interface.
 */
class ProcessAdapter implements IParasoftProcess {
  private Process _process = null;

  private ProcessStreamsProxy _streamsProxy = null;

  private String _sLabel = null;


  /**
   * @param process is the java.lang Process to encapsulate
   * @param sLabel is a textual description of the process
   * @param bStreamCollecting whether stream contents are collected
   */
  protected ProcessAdapter( Process process, String sLabel, boolean bStreamCollecting ) {
    _process = process;
    _sLabel = sLabel;

    // The proxy is built here and not attached to the process streams, so its monitors start
    // empty.
    _streamsProxy = new ProcessStreamsProxy( bStreamCollecting );
  }

  /**
   * @see com.ellelia.xtest.common.process.IParasoftProcess#getLabel()
   */
  @Override
  public String getLabel() {
    return _sLabel;
  }

  /**
   * @see com.ellelia.xtest.common.process.IParasoftProcess#getStreamsProxy()
   */
  @Override
  public IParasoftStreamsProxy getStreamsProxy() {
    return _streamsProxy;
  }

  /**
   * @see com.ellelia.xtest.common.process.IParasoftProcess#getExitValue()
   */
  @Override
  public int getExitValue() {
    // Throws IllegalThreadStateException if the process has not exited yet; check isTerminated()
    // first or call waitFor().
    return _process.exitValue();
  }

  /**
   * @see com.ellelia.xtest.common.process.IParasoftProcess#canTerminate()
   */
  @Override
  public boolean canTerminate() {
    return true;
  }

  /**
   * @see com.ellelia.xtest.common.process.IParasoftProcess#isTerminated()
   */
  @Override
  public boolean isTerminated() {
    // Process.exitValue() throws IllegalThreadStateException while the process still runs, so
    // reaching the next line without it means the process has exited.
    boolean terminated = true;
    try {
      _process.exitValue();
    }
    catch( IllegalThreadStateException itse ) {
      terminated = false;
    }
    return terminated;
  }

  /**
   * @see com.ellelia.xtest.common.process.IParasoftProcess#terminate()
   */
  @Override
  public void terminate() {
    // Requests termination and returns at once; use waitFor() to block until the process has
    // actually exited.
    _process.destroy();
  }

  /**
   * Waits until the underlying process finishes.
   */
  void waitFor() throws InterruptedException {
    _process.waitFor();
  }

}
