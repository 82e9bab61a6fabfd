package com.ellelia.xtest.common.parallel.serial;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.parallel.IParallelJob;

/**
 * Executes job in current working thread with optional parallelization functions.
 */
public final class JobsSerialWorker
extends SerialWorker
{
  private final IParallelJob[] _jobs;

  /** Shared for all job state machine data. */
  private int _nextJobIndex;

  /**
   * Constructs instance.
   * 
   * @param jobs Individual task to execute.
   * @param progress Optional task to indicate progress of work and/or interrupt it.
   * @param workplace Parent {@code SerialWorkplace} instance.
   */
  JobsSerialWorker( IParallelJob[] jobs, IProgressMonitor progress, SerialWorkplace workplace )
  {
    super( progress, workplace );
    _jobs = jobs.clone();
    _nextJobIndex = 0;
  }

  //
  //
  //

  /**
   * {@inheritDoc}
   */
  @Override
  public void start()
  {
    // Make fake initialization to avoid NPE or possible troubles in jobs
    for( IParallelJob _job : _jobs ) {
      // Each job receives the no-op synchronizer, so the synchronization calls it makes do nothing
      // in serial mode.
      _job.initialize( FakeCollectionSynchronizer.getInstance() );
    }

    // Update internals
    if( _progress != null && _progress.isCanceled() ) {
      // Cancellation yields FINISHED without STARTED.
      _state = FINISHED;
    }
    else if( isAnyWorkAvailable() ) {
      _state = STARTED | READY;
    }
    else if( isAllWorkFinished() ) {
      _state = STARTED | FINISHED;
    }
    else {
      // Jobs exist but none is available yet; refreshState later sets READY or FINISHED.
      _state = STARTED;
    }
  }

  /**
   * Retrieves all jobs and finds first ready job for execution.
   * 
   * @return Ready job or null if cannot work now.
   */
  private IParallelJob getNextReadyJob()
  {
    final int stopIndex = _nextJobIndex;
    // Round-robin scan that starts where the previous call stopped, so each job gets a turn; after
    // a full circle with nothing available it returns null.
    do {
      IParallelJob job = _jobs[_nextJobIndex];
      _nextJobIndex++;
      // Wraps to 0, so the do-while condition is met after exactly jobs.length steps.
      if( _nextJobIndex >= _jobs.length ) {
        _nextJobIndex = 0;
      }

      if( job.isAvailable() ) {
        return job;
      }
    }
    while( stopIndex != _nextJobIndex );

    return null;
  }

  /**
   * Checks all jobs for readiness.
   * 
   * @return True if any job is ready to work.
   */
  private boolean isAnyWorkAvailable()
  {
    for( IParallelJob _job : _jobs ) {
      if( _job.isAvailable() ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks all jobs for finishing work.
   * 
   * @return True if all work is finished.
   */
  private boolean isAllWorkFinished()
  {
    for( IParallelJob _job : _jobs ) {
      if( _job.isFinished() == false ) {
        return false;
      }
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void work()
  {
    IParallelJob job = null;

    if( _error != null ) return;

    // Indicates progress and exit if cancellation of progress handling got detected
    if( _progress != null && _progress.isCanceled() ) {
      _state = STARTED | FINISHED;
      return;
    }

    // Get next job
    job = getNextReadyJob();
    if( job == null ) {
      // Next iteration will allow to choose job
      _state &= ~READY; // Additional protection
      return;
    }
    // Update flags
    _state |= WORKING;
    _state &= ~READY; // Additional protection

    Object input;
    // A failure in syncInput skips both work and syncOutput but still falls through to the state
    // update below.
    try {
      // This programs gives manual call for input synchronization always in single-in case needs in job it will be ignored
      input = job.syncInput();
    }
    catch( Throwable t ) {
      SerialWorkplace.LOGGER.error( t );
      input = null;
      _error = t;
    }

    // Indicates progress and exit if cancellation of progress handling got detected
    if( _progress != null && _progress.isCanceled() ) {
      _state = STARTED | FINISHED;
      return;
    }

    // Job parallel or sequential can throw exception in runtime
    Object output;
    if( _error == null ) {
      try {
        output = job.work( input, _progress );
      }
      catch( Throwable t ) {
        SerialWorkplace.LOGGER.error( t );
        output = null;
        _error = t;
      }
    }
    else {
      output = null;
    }

    // Indicates progress and exit if cancellation of progress handling got detected
    if( _progress != null && _progress.isCanceled() ) {
      _state = STARTED | FINISHED;
      return;
    }

    if( _error == null ) {
      // This programs gives manual call for output synchronization but in single-out can ignore it
      try {
        job.syncOutput( output );
      }
      catch( Throwable t ) {
        SerialWorkplace.LOGGER.error( t );
        _error = t;
      }
    }

    // Indicates progress and exit if cancellation of progress handling got detected
    if( _progress != null && _progress.isCanceled() ) {
      _state = STARTED | FINISHED;
      return;
    }

    // A job that is merely unavailable for now leaves the worker unfinished; it finishes only once
    // every job reports isFinished.
    if( _error != null || isAllWorkFinished() ) {
      // Produces state to cancel work ASAP
      _state = STARTED | FINISHED;
    }
    else {
      // Update flags
      _state &= ~WORKING;

      // Allows to start job if possible
      if( isAnyWorkAvailable() ) {
        _state |= READY;
      }
    }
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
    // Indicates progress and exit if cancellation of progress handling got detected
    if( _progress != null && _progress.isCanceled() ) {
      _state = STARTED | FINISHED;
      return;
    }

    // Update flags
    _state &= ~READY; // Additional protection

    // Allows to start job if possible
    for( IParallelJob _job : _jobs ) {
      if( _job.isAvailable() ) {
        _state |= READY;
        break;
      }
    }

    // from state allow to extend work in case there is additional input collection in third party
    if( (_state & READY) == 0 ) {
      if( isAllWorkFinished() ) {
        _state |= FINISHED;
      }
    }
  }

}
