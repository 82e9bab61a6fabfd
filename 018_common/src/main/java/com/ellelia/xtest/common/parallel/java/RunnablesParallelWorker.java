package com.ellelia.xtest.common.parallel.java;

/**
 * Pool worker work for thread pool executor.
 */
final class RunnablesParallelWorker
implements IJavaParallelWorker
{

  /** Internal constant - interval of periodic checking thread state of currently working threads. */
  private static final int WAIT_CHECK_INTERVAL = 100;

  /** Started job is justified. */
  private static final int STARTED = 1 << 0;

  /** Working state is justified. */
  private static final int WORKING = 1 << 1;

  /** Terminated work is justified. */
  private static final int FINISHED = 1 << 2;

  private int _state;
  private int _currentThreadCount;
  private int _nextJobIndex;

  /** Generic error/cause of interrupt of parallel work. */
  private Throwable _error; // If not null then can not work anymore and it should be terminated ASAP.
  private final Runnable[] _runnables;
  private final JavaParallelWorkplace _workplace;

  //
  //
  //

  /**
   * Constructs instance of worker.
   * 
   * @param runnables Parallel job contains single task to invoke.
   * @param workplace Starter of jobs.
   */
  RunnablesParallelWorker( Runnable[] runnables, JavaParallelWorkplace workplace )
  {
    _workplace = workplace;
    _state = 0;
    _currentThreadCount = 0;
    // Copied so later changes to the caller's array do not alter the job list.
    _runnables = runnables.clone();
    _nextJobIndex = 0;
    _error = null;
  }

  //
  //
  //

  /**
   * {@inheritDoc}
   */
  @Override
  public void waitToFinish()
    throws InterruptedException
  {
    // Waits at for:  (1) finishing normally (2) reaching cancellation (3) first job execution exception.
    Thread thread = Thread.currentThread();
    // Pool threads run jobs themselves while waiting, so a worker waited on from inside the pool
    // still makes progress when every pool thread is blocked here.
    if( thread instanceof JavaParallelThread ) {
      // Helps to others to finish job
      while( !isFinished() ) {
        if( isReadyToWork() ) {
          // Execute job because thread limitation
          work();
        }
        else {
          synchronized( _runnables ) {
            // While no job is running, a notification may never arrive, so the wait is bounded to
            // 100 ms and the state is polled again.
            if( (_state & WORKING) == 0 ) {
              _runnables.wait( WAIT_CHECK_INTERVAL );
            }
            else {
              _runnables.wait();
            }
            refreshState();
          }
        }
      }
    }
    else {
      // Waits for finishing worker tasks
      synchronized( _runnables ) {
        // Refreshing before the first wait catches a worker that finished before this call;
        // otherwise the wait could miss the notification.
        refreshState();
        while( !isFinished() ) {
          _runnables.wait();
          refreshState();
        }

      } // synchronized
    }

    // Finished parallel job can terminate because of error
    if( _error != null ) {
      // Second: Throws internal error depending on type of runnable jobs
      if( _error instanceof OutOfMemoryError ) {
        // Rethrown directly so the caller sees the memory error itself rather than a wrapped
        // interruption.
        throw (OutOfMemoryError)_error;
      }
      throw new ParallelJobInterruptedException( _error );
    }
  }

  /**
   * Cancels the work as soon as possible.
   */
  public void cancel()
  {
    // Does not allow to start working
    synchronized( _runnables ) {
      // Produces state to cancel work ASAP
      _state = STARTED | FINISHED;
      // External interruption will wait for finishing all jobs
      _runnables.notifyAll();
    }
  }

  //
  //
  //

  /**
   * Updates worker state after finished initialization.
   */
  @Override
  public void start()
  {
    synchronized( _runnables ) {
      try {
        if( isAllWorkFinished() ) {
          // Produces state to cancel work ASAP
          _state = STARTED | FINISHED;
        }
        else {
          // Next iteration will allow to start job
          _state = STARTED;
        }
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( thr );
        _error = thr;
        // Produces state to cancel work ASAP
        _state = STARTED | FINISHED;
      }
      finally {
        // Starts job
        _runnables.notifyAll();
      } // finally
    }
  }

  //
  //
  //

  /**
   * {@inheritDoc}
   */
  @Override
  public int getCurrentThreadCount()
  {
    return _currentThreadCount;
  }

  private Runnable getNextRunnable()
  {
    if( _nextJobIndex < _runnables.length ) {
      return _runnables[_nextJobIndex++];
    }
    return null;
  }

  private boolean isAllWorkFinished()
  {
    if( _nextJobIndex >= _runnables.length ) {
      return true;
    }
    return false;
  }

  @Override
  public void work()
  {
    Runnable job = null;

    synchronized( _runnables ) {
      // Once any job has failed, no further job is started.
      if( _error != null ) return;

      if( (_state & FINISHED) != 0 ) return;

      // Protects for false positives in pool
      if( _currentThreadCount >= _workplace.getParallelizationLimit() ) {
        return;
      }

      // Get next job
      job = getNextRunnable();

      if( job == null ) {
        return;
      }
      // Update flags
      _state = STARTED | WORKING;
      _currentThreadCount++;
    }

    // Use current thread for parallelization of job

    if( _error == null ) {
      try {
        // Job can throws any exception in runtime
        job.run();
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( thr );
        // Only the most recent failure is kept; several jobs failing at once overwrite each other.
        _error = thr;
      }
    }

    // Reports about finished job and notify other waiting workers
    synchronized( _runnables ) {
      _currentThreadCount--;

      // After a cancel the state stays FINISHED; no transition back to STARTED is allowed.
      if( (_state & FINISHED) != 0 ) return;

      // Allow to extend work in case there is additional input collection in third party
      if( _currentThreadCount == 0 ) {
        try {
          if( _error == null && isAllWorkFinished() == false ) {
            _state = STARTED;
            // Wakes waiting pool threads so they can start the remaining jobs
            _runnables.notifyAll();
          }
          else {
            // Produces state to cancel work ASAP
            _state = STARTED | FINISHED;
            // External interruption will wait for finishing all jobs
            _runnables.notifyAll();
          }
        }
        catch( Throwable thr ) {
          Logger.getLogger().error( thr );
          _error = thr;
          // Produces state to cancel work ASAP
          _state = STARTED | FINISHED;
          // External interruption will wait for finishing all jobs
          _runnables.notifyAll();
        }
      }
    } // synchronized
  }

  //
  //
  //

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isReadyToWork()
  {
    if( _currentThreadCount < _workplace.getParallelizationLimit() ) {
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFinished()
  {
    if( (_state & FINISHED) != 0 ) {
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isWorking()
  {
    if( (_state & WORKING) != 0 ) {
      return true;
    }
    return false;
  }

  //
  //
  //

  /**
   * {@inheritDoc}
   */
  @Override
  public void refreshState()
  {
    synchronized( _runnables ) {
      if( isFinished() ) return;

      // from state allow to extend work in case there is additional input collection in third party
      boolean isFinished = isAllWorkFinished();
      if( isFinished ) {
        // With all jobs handed out but some still running, FINISHED waits for the last running job
        // to set it in work().
        if( _currentThreadCount == 0 ) {
          // Produces state to cancel work ASAP
          _state = STARTED | FINISHED;
          // External interruption will wait for finishing all jobs
          _runnables.notifyAll();
        }
      }
    } // synchronized
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isRunningMemConsumingJob()
  {
    return false;
  }

}
