package com.ellelia.xtest.common.diagnostic;

/**
 * Observer to listen for ElapseTimer events.
 */
public interface IElapseTimerListener{

  /**
   * Notify the listener of elapsed time events. 
   *
   * @param l_elapsed_time The elapsed time in milliseconds.
   */
  public void tick( long l_elapsed_time);
}
