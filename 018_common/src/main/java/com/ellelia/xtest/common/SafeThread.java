package com.ellelia.xtest.common;

/**
 * A safe thread wrapper - ensures exceptions are handled.
 *
 */
public abstract class SafeThread extends Thread{
  
  protected SafeThread(){ super();}
  protected SafeThread(String sName){ super(sName);}
  
  /*
  * Implements the run method in a safe manner - ensures exceptions are handled.
  * @see java.lang.Thread#run()
  */
  @Override
  final public void run() {
    // Every Throwable is logged and swallowed, so the thread ends normally; run is final so
    // subclasses cannot bypass this.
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
