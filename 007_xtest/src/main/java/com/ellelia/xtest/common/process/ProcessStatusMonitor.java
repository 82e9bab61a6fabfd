package com.ellelia.xtest.common.process;

/** 
 * This class is basically a thread waiting for the process to exit.<br>
 * Once the process has exited, it invokes interrupt() on the {@code ProcessRunner}.
 */
final class ProcessStatusMonitor implements Runnable {

  private ProcessRunner     _processRunner  = null;     // the process runner.
  private ProcessAdapter    _process        = null;     // the process.
  private boolean           _bExited        = false;    // process exited?

  /**
   * CTOR: ProcessStatusMonitor
   * @param processRunner
   */
  ProcessStatusMonitor(ProcessRunner processRunner){ 
    _processRunner = processRunner;
    // The adapter is captured once here, so the runner must already have assigned it before this
    // monitor is constructed.
    _process = (ProcessAdapter)processRunner.getProcess(); // get the process.
  }

  /**
   * Waits until the process exits, then simply interrupts the thread used to
   * monitor the process.
   */
  @Override
  public void run(){
    try{
      // Wait for the process to exit, then mark it as exited:
      synchronized( this ){
        try{
          if( _process != null ){
            _process.waitForProcess();
          }else{
            Logger.getLogger().error("Procces to wait is NULL!");
          }
        }catch( InterruptedException exc ){
          Logger.getLogger().error( exc );
        }
        // The flag is set even if the wait was interrupted, so the runner may then treat a process
        // that is still running as exited.
        _bExited = true;
        // interrupt...
        try{
          // This interrupt wakes the runner from its 1 ms sleep so the supervise loop can end.
          _processRunner.interrupt();
        }catch( SecurityException exc ){
          Logger.getLogger().error( exc );
        }
      }
    }catch( Throwable throwable ){
      Logger.getLogger().error( throwable );
    }
  }

  /**
   * Returns true if the process has exited and false otherwise.
   * @return true if the process has exited and false otherwise.
   */
  public boolean isProcessExited(){
    return _bExited;
  }

  /**
   * Returns the exit code of the process.
   * @return the exit code of the process.
   */
  public int getProcessExitValue(){
    if( _process != null ){
      return _process.getExitValue();
    }else{
      Logger.getLogger().error("Exited process is NULL!");
    }
    // Returns -1 when there is no process, the same value the runner uses for a failed start.
    return -1;
  }
}
