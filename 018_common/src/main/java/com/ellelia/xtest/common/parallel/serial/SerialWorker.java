package com.ellelia.xtest.common.parallel.serial;

import com.ellelia.xtest.common.api.parallel.IParallelWorker;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

/**
 * Cooperative worker: all jobs run on threads that call waitToFinish, which also run other
 * workers' jobs while waiting.
 */
abstract class SerialWorker 
  implements IParallelWorker
{
  private static final int   WAIT_CHECK_INTERVAL = 100;

  /** Initialized job is justified. */
  static final int           STARTED             = 1 << 0;
  /** Ready to work when free thread available .*/
  static final int           READY               = 1 << 1;
  /** Marks worker currently working for dispatching to another thread when in blocking mode. */
  static final int           WORKING             = 1 << 2;
  /** Finished parallel work is justified. */
  static final int           FINISHED            = 1 << 3;
  /** This worker is blocking current thread. */
  static final int           BLOCKING            = 1 << 4;

  protected final IProgressMonitor _progress;
  private final SerialWorkplace    _workplace;
  /** Generic error/cause of interrupt of parallel work. */
  protected Throwable              _error; // If not null then can not work anymore and it should be terminated ASAP.
  /** Internal changeable field of job/parallelizator state (flags of {@link #STARTED}, {@link #READY}, {@link #WORKING}, {@link #FINISHED}). */
  protected int                    _state;

  SerialWorker( IProgressMonitor aProgress,
                SerialWorkplace aWorkplace )
  {
    _progress = aProgress;
    _workplace = aWorkplace;
    _error = null;
    _state = 0;
  }

  //
  //
  //

  /**
   * {@inheritDoc}
   */
  @Override
  public final void waitToFinish()
    throws InterruptedException
  {
    refreshState();
    // Marks this worker as waited on so getNextReadyWorker never hands it to another waiter, which
    // would run it reentrantly.
    setBlocking( true );

    // Waits at for: (1) finishing normally (2) reaching cancellation (3) first job execution exception.
    while( isFinished() == false &&
           ( _progress == null || _progress.isCanceled() == false ) ) {
      SerialWorker starvingWorker = null;

      if( isReadyToWork() ) {
        // Helps to others to finish job
        work();
      }
      else if( ( starvingWorker = _workplace.getNextReadyWorker() ) == null ) {
        // Nothing anywhere is runnable, so this sleeps 100 ms and polls again instead of spinning.
        Thread.sleep( WAIT_CHECK_INTERVAL );
        refreshState();
      }

      if( _progress != null && _progress.isCanceled() ) {
        // Stop any further actions
        break;
      }

      // Helps to join work/synchronization in case work cannot be further parallelized
      if( isFinished() == false ) {

        // Reached even after running this worker's own job, so each pass may also advance one
        // other ready worker.
        if( starvingWorker == null ) {
          // Finds starving worker to contribute to complete own work more quickly
          starvingWorker = _workplace.getNextReadyWorker();
        }

        if( starvingWorker != null ) {
          // Blocking is set while it runs so a nested waitToFinish does not pick the same worker
          // again.
          starvingWorker.setBlocking( true );
          starvingWorker.work();
          starvingWorker.setBlocking( false );
        }
      }
    }

    // Must be final check because canceled worker could be finished only that case
    if( _progress != null && _progress.isCanceled() ) {
      // Cancel takes precedence over a recorded job error.
      throw new InterruptedException( "canceled" );
    }

    // Review any error
    if( _error != null ) {
      throw new SerialJobInterruptedException( _error );
    }
  }

  /**
   * Check if work can be scheduled to start.
   * 
   * @return true if can work (new job can be started), false if no more work should be started globally.
   */
  boolean isReadyToWork()
  {
    if( (_state & READY) != 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Check if no more work should be started globally.
   * 
   * @return true if the worker is finished, false otherwise.
   */
  boolean isFinished()
  {
    if( (_state & FINISHED) != 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Indicates worker currently blocks execution of thread.</br>
   * Can be used to stop {@code work()} before normal ready and to dispatching worker to another worker in starvation mode
   * of worker.
   * 
   * @return Blocking mode of worker.
   */
  boolean isBlocking()
  {
    if( (_state & BLOCKING) != 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Changes worker into/out blocking work mode.</br>
   * Should not be called outside serial synchronization.
   * 
   * @param bBlocking {@code true} if current thread starts wait to worker finish, {@code false} then this thread wants to
   * take over execution of current worker.
   */
  private void setBlocking( boolean bBlocking )
  {
    if( bBlocking ) {
      // Starts to blocking current thread
      _state |= BLOCKING;
    }
    else {
      // Can be dispatched to other worker when is waiting to work
      _state &= ~BLOCKING;
    }
  }

  /**
   * Method should be called when job description contains entire information. It should analyze state and indicate readiness
   * for work (or is finished by terminated).
   * <p>
   * Note: May throw an error like OutOfMemoryError.
   */
  abstract void start();

  /**
   * Executes algorithms in current thread. It allow to break work in some period of execution in cooperation mode.
   * <p>
   * Note: may throw an error like OutOfMemoryError
   */
  abstract void work();

  /**
   * Makes external observation of worker for auto handling of internal changes.
   */
  abstract void refreshState();
}
