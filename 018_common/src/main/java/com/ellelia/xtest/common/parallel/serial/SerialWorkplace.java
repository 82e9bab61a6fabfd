package com.ellelia.xtest.common.parallel.serial;

import com.ellelia.xtest.common.api.parallel.IParallelWorker;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.parallel.IParallelJob;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * (WHAT) Executes input job always in single-threaded mode, in the thread waiting for the work.<br/>
 * (WHY) No additional threads are needed.<br/>
 * (HOW) Uses ordered list of workers for control of starting work.
 */
public final class SerialWorkplace {
  /**
   * Single process-wide workplace; every serial worker shares one queue.
   */
  private static final SerialWorkplace INSTANCE = new SerialWorkplace();

  static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( SerialWorkplace.class );

  private final List<SerialWorker> _workers = new ArrayList<SerialWorker>();
  /** Shared for all job state machine data. */
  private int _nextWorker = 0;

  public static SerialWorkplace getInstance() {
    return INSTANCE;
  }

  private SerialWorkplace() {
  }

  //
  //
  //

  /**
   * Registers and starts a serial worker for the given runnables.
   */
  public synchronized IParallelWorker start( Runnable[] aRunnables ) {
    RunnablesSerialWorker aWorker = new RunnablesSerialWorker( aRunnables, this );
    _workers.add( aWorker );
    aWorker.start();

    return aWorker;
  }

  /**
   * Registers and starts a serial worker for the given jobs.
   */
  public synchronized IParallelWorker start( IParallelJob[] aJobs,
                                             IProgressMonitor aProgress ) {
    JobsSerialWorker aWorker = new JobsSerialWorker( aJobs, aProgress, this );
    _workers.add( aWorker );
    aWorker.start();

    return aWorker;
  }

  /**
   * Retrieves worker in readiness state.
   * 
   * @return Active worker or null if there is no work.
   */
  synchronized SerialWorker getNextReadyWorker() {
    // Removes finished workers and refreshes the others before choosing, so a worker whose jobs
    // have just become available can be returned.
    Iterator<SerialWorker> iterator = _workers.iterator();
    while( iterator.hasNext() ) {
      SerialWorker worker = iterator.next();
      if( worker.isFinished() ) {
        // Remove finished worker
        iterator.remove();
      }
      else {
        // Update state of worker 
        worker.refreshState();
      }
    }
    if( _workers.isEmpty() ) {
      // No more work
      return null;
    }

    final int numWorkers = _workers.size();
    int stopIndex = _nextWorker;

    // Safe reset
    if( _nextWorker >= numWorkers || stopIndex == 0 ) {
      _nextWorker = 0;
      stopIndex = numWorkers;
    }

    // Otherwise the scan resumes after the last worker returned and wraps around until it is back
    // at stopIndex, giving each worker a fair turn.
    do {
      if( _nextWorker >= numWorkers ) {
        _nextWorker = 0;
      }

      SerialWorker worker = _workers.get( _nextWorker );

      _nextWorker++;

      // A worker being waited on is skipped, so only its own waiting thread runs it.
      if( worker.isBlocking() == false ) {
        if( worker.isReadyToWork() ) {
          // Found worker in readiness of work
          return worker;
        }
        // Skips finished job
      }
      else {
        // Skips blocking thread
      }
    }
    while( stopIndex != _nextWorker );

    return null;
  }
}
