/*
 * Waits on its own thread for the Process it took from a ProcessRunner at construction, marks it
 * exited and interrupts the runner thread so its polling loop can stop; the runner reads the flag
 * and the exit value through the two getters.
 */
package com.ellelia.xtest.cpp.util.process;

final class ProcessStatusMonitor implements Runnable
{
  /*
   * References
   */
  private ProcessRunner _processRunner = null;
  private Process _process = null;

  /*
   * State
   */
  private boolean _bExited = false;

  /*package*/ ProcessStatusMonitor(ProcessRunner processRunner)
  {
    _processRunner = processRunner;
    _process = processRunner.getProcess();
  }

  @Override
  public void run()
  {
    try 
    {
      synchronized (this) 
      {
        // Wait while process completed
        try 
        {
          if (_process != null) {
            // An interrupt during the wait also leads to _bExited being set below.
            _process.waitFor();
          }
        } 
        catch (InterruptedException e)
        {
        }
        _bExited = true;
  
        // Let known about successful process termination
        try 
        {
          _processRunner.interrupt();
        }
        catch (SecurityException e) 
        {
        }
      }
    }
    catch (Throwable e) 
    {
    }
  }
  
  final public boolean isProcessExited() {
    return _bExited;
  }
  
  public int getProcessExitValue()
  {  
    if (_process != null) {
      return _process.exitValue();
    }
    else {
      // Returned when the runner had no process at construction.
      return -1;
    }
  }

}
