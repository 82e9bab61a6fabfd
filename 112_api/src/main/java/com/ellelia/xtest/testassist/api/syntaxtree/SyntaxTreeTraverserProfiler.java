/*
 * Accumulates time spent in nested traversal calls while profiling is on: start and stop must be
 * called in pairs, every start counts as a call, but only the outermost pair adds its elapsed
 * nanoseconds to the total.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

public class SyntaxTreeTraverserProfiler {

  protected boolean _profile;
  protected long _totalTime;
  protected int _callCount;
  protected int _callDepth;
  protected long _start;

  public SyntaxTreeTraverserProfiler() {
    _profile = false;
  }

  public void start() {
    if (_profile) {
      if (_callDepth == 0) {
        _start = System.nanoTime();
      }
      _callCount++;
      _callDepth++;
    }
  }

  public void stop() {
    if (_profile) {
      _callDepth--;
      if (_callDepth == 0) {
        final long callTime = (System.nanoTime() - _start);
        _totalTime += callTime;
      }
    }
  }

  public void setProfile(boolean profile) {
    _profile = profile;
  }

  /**
   * Leaves _start as is; the next outermost start overwrites it.
   */
  public void reset() {
    _totalTime = 0;
    _callCount = 0;
    _callDepth = 0;
  }

  public long getTotalTime() {
    return _totalTime;
  }

  public int getCallCount() {
    return _callCount;
  }

}
