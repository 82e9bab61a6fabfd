/*
 * Measures elapsed wall-clock milliseconds over one or more start/stop intervals and adds them up
 * until reset. start and stop must alternate, and calling either in the wrong state throws
 * IllegalStateException.
 */
package com.ellelia.jtest.common.basic.tools;

/**
 * Could be useful for performance profiling
 */
public class StopWatch {
  private static enum EState { STOPPED, RUNNING };


  /**
   * Default Constructor
   */
  public StopWatch() {
    _state = EState.STOPPED;
    _lElapsedTime = 0;
    _lStartTime = 0;
  }

  public StopWatch start() {
    if(_state != EState.STOPPED){
      throw new IllegalStateException("Invalid StopWatch state: "+_state);
    }

    _state = EState.RUNNING;
    _lStartTime = System.currentTimeMillis();
    return this;
  }


  public StopWatch stop() {
    if(_state != EState.RUNNING) {
      throw new IllegalStateException("Invalid StopWatch state: "+_state);
    }

    _state = EState.STOPPED;
    // Adds this interval to the total; e.g. 200 earlier, then start at 1000 and stop at 1500,
    // gives 700.
    _lElapsedTime += System.currentTimeMillis()-_lStartTime;
    _lStartTime = 0;
    return this;
  }


  public StopWatch reset() {
    _lElapsedTime = 0;
    _lStartTime = 0;
    _state = EState.STOPPED;
    return this;
  }


  public long getElapsedTime() {
    // While running, adds the open interval so far without stopping the watch.
    return (_state == EState.RUNNING) ? _lElapsedTime + (System.currentTimeMillis()-_lStartTime) : _lElapsedTime;
  }


  private EState _state;
  private long _lElapsedTime;
  private long _lStartTime;


}
