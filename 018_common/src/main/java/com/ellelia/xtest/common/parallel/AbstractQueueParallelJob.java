package com.ellelia.xtest.common.parallel;

import java.util.LinkedList;
import java.util.List;

/**
 * Abstract parallel job that uses a queue of objects for parallelization.
 * To use this job queue objects by using the {@link #enqueue(Object)} method.
 */
public abstract class AbstractQueueParallelJob implements IParallelJob {

  /**
   * Starts as a plain LinkedList; initialize replaces it with the synchronizer's wrapped list, so
   * enqueue before initialize is not synchronized.
   */
  private List<Object> _queue;
  private ICollectionSynchronizer _synchronizer;
  /**
   * Volatile because dispose may be called from a thread other than the pool thread that checks
   * isFinished.
   */
  private volatile boolean _disposed;

  // //////////////////////////////////////////////////////////////////////
  // Protected constructor
  // //////////////////////////////////////////////////////////////////////

  protected AbstractQueueParallelJob() {
    _queue = new LinkedList<Object>();
    _synchronizer = null;
    _disposed = false;
  }

  // //////////////////////////////////////////////////////////////////////
  // Protected methods
  // //////////////////////////////////////////////////////////////////////

  /**
   * Queues the given element in the internal job queue.
   */
  protected void enqueue(Object obj) {
    _queue.add(obj);
  }

  /**
   * Disposes the job.
   */
  public void dispose() {
    _disposed = true;
    // Wakes the workplace so it re-checks isFinished. This throws NullPointerException if called
    // before initialize.
    _synchronizer.notifyStateChange();
  }

  /**
   * Returns current depth of the queue.
   */
  public int getDepth() {
    return _queue.size();
  }

  // //////////////////////////////////////////////////////////////////////
  // Overriden from IParallelJob interface methods
  // //////////////////////////////////////////////////////////////////////

  @Override
  public void initialize(ICollectionSynchronizer synchronizer) {
    _synchronizer = synchronizer;
    _queue = synchronizer.synchronizedList(_queue);
  }

  @Override
  public boolean isAvailable() {
    return !_queue.isEmpty();
  }

  @Override
  public boolean isFinished() {
    // An empty queue alone is not the end, because more items may still be enqueued. The job ends
    // only once it is disposed and drained.
    if (_queue.isEmpty() && _disposed) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public Object syncInput() {
    // FIFO: the oldest item is taken first. The caller must have seen isAvailable return true.
    return _queue.remove(0);
  }

  @Override
  public void syncOutput(Object output) {
    // Do nothing.
  }

}
